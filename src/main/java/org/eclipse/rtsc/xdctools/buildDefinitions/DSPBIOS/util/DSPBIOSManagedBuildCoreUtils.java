package org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.util;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.tools.DSPBIOSToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;

/**
 * Reads the DSP/BIOS settings of a build configuration.
 */
public final class DSPBIOSManagedBuildCoreUtils {

    private DSPBIOSManagedBuildCoreUtils() {
    }

    /**
     * Returns the DSP/BIOS version of the configuration, i.e. the version of its product of the
     * DSP/BIOS product type.
     *
     * @param configuration the build configuration, may be <code>null</code>
     * @return the DSP/BIOS version, or <code>null</code> if the configuration has none
     */
    public static Version getDSPBIOSVersion(IConfiguration configuration) {
        ProductReference bios = XDCManagedBuildCoreUtils.getProduct(DSPBIOSToolDiscoveryManager.DSPBIOS_PRODUCT_TYPE_ID, configuration);
        return (bios != null) ? bios.version : null;
    }
}
