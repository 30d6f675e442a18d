package org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.tools;

import com.ti.common.project.core.Version;

import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;

/**
 * The installed DSP/BIOS versions, as found by {@link RTSCProductDiscoveryManager}.
 */
public final class DSPBIOSToolDiscoveryManager {

    /** Id of the DSP/BIOS product type. */
    public static final String DSPBIOS_PRODUCT_TYPE_ID = "com.ti.rtsc.DSPBIOS"; //$NON-NLS-1$

    /** The DSP/BIOS product type. */
    public static final RTSCProductType DSPBIOS_PRODUCT_TYPE = RTSCProductDiscoveryManager.INSTANCE.internProductType(DSPBIOS_PRODUCT_TYPE_ID, "DSP/BIOS"); //$NON-NLS-1$

    /**
     * Returns the highest installed DSP/BIOS version, or {@link Version#ZERO} if none is installed.
     */
    public static Version getHighestAvailableToolVersion() {
        return RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(DSPBIOS_PRODUCT_TYPE);
    }

    private DSPBIOSToolDiscoveryManager() {
    }
}
