package org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools;

import com.ti.common.project.core.Version;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;

/**
 * The installed XDCtools versions, as found by {@link RTSCProductDiscoveryManager}.
 */
public final class XDCToolDiscoveryManager {

    /** The XDCtools product type. */
    public static final RTSCProductType XDC_PRODUCT_TYPE = RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE;

    /**
     * Returns the highest installed XDCtools version, or {@link Version#ZERO} if none is installed.
     */
    public static Version getHighestAvailableVersion() {
        return RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(XDC_PRODUCT_TYPE);
    }

    /**
     * Returns the display strings of the installed XDCtools versions, highest first.
     */
    public static List<String> getToolVersions() {
        List<String> versions = new ArrayList<String>();
        for (Version version : getToolVersions2())
            versions.add(version.toDisplayString());
        return versions;
    }

    /**
     * Returns the installed XDCtools versions, highest first.
     */
    public static List<Version> getToolVersions2() {
        return RTSCProductDiscoveryManager.INSTANCE.getProductVersions2(XDC_PRODUCT_TYPE);
    }

    /**
     * Returns the installed version that serves the requested one: the version itself if it is
     * installed, else the lowest installed newer version; null if there is none or the argument
     * is null.
     */
    public static Version findSupportedToolVersion(Version version) {
        if (version == null)
            return null;
        Version supported = null;
        for (Version installed : getToolVersions2()) { // highest first
            if (installed.equals(version))
                return installed;
            if (version.isOlderThan(installed))
                supported = installed;
        }
        return supported;
    }

    /**
     * Returns the installed XDCtools of exactly the version, or null.
     */
    public static RTSCProductDescriptor getTool(Version version) {
        if (version == null)
            return null;
        return RTSCProductDiscoveryManager.INSTANCE.getProduct(XDC_PRODUCT_TYPE, version);
    }

    private XDCToolDiscoveryManager() {
    }
}
