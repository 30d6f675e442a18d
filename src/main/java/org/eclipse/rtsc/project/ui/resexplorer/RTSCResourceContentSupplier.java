/*
 * Builds, once per instance, the list of content sources that the resource explorer shows from
 * discovered RTSC products, and decides whether an external contribution folder duplicates one of
 * them. getContentSources asks the discovery manager for the highest version of each product type
 * and caches the result in sources. overridesExternalContribution reuses that cached list and
 * compares folder-name prefixes computed by getFolderPrefix.
 */
package org.eclipse.rtsc.project.ui.resexplorer;

import com.ti.common.project.core.Version;
import com.ti.common.project.ui.internal.resexplorer.IResourceContentSupplier;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IPath;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;

/**
 * Supplies contributions provided by the RTSC installations.
 */
public class RTSCResourceContentSupplier implements IResourceContentSupplier {
    
    /*
     * (non-Javadoc)
     * @see com.ti.common.project.ui.internal.resexplorer.IResourceContentSupplier#getContentSources()
     */
    @Override
    public List<ResourceContentSource> getContentSources() {
        
        // The list is built on the first call and then cached, so products discovered later do not
        // appear until a new supplier is created.
        if (sources == null) {
            sources = new LinkedList<ResourceContentSource>();
            for (RTSCProductType productType : RTSCProductDiscoveryManager.INSTANCE.getProductTypes()) {
                Version highestVersion = RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(productType);
                // Product types with no installed version (null or Version.ZERO) are skipped, and
                // only the highest version of each type becomes a source.
                if (highestVersion != null && highestVersion != Version.ZERO) {
                    RTSCProductDescriptor product = RTSCProductDiscoveryManager.INSTANCE.getProduct(productType, highestVersion);
                    if (product == null) continue;
                    ResourceContentSource source = new ResourceContentSource(productType.getId(), productType.getName(), product.getVersion(), product.getLocation());
                    for (IPath resourceLocation : product.getResourceLocations()) {
                        // Only folders are taken as locations
                        if (resourceLocation.toFile().isDirectory()) source.addLocation(resourceLocation);
                    }
                    // A source is kept only if it has a content file or at least one folder
                    // location.
                    if (source.contentFile != null || !source.locations.isEmpty())
                        sources.add(source);
                }
            }
        }
        
        return sources;
    }
    
    /*
     * (non-Javadoc)
     * @see com.ti.common.project.ui.internal.resexplorer.IResourceContentSupplier#overridesExternalContribution(org.eclipse.core.runtime.IPath)
     */
    @Override
    public boolean overridesExternalContribution(IPath externalContributionLocation) {
        
        // Matching is by lowercased name prefix, so a folder named bios_6_30 matches a product
        // root named BIOS_6_21, because both give bios.
        String externalContributionFolderPrefix = getFolderPrefix(externalContributionLocation);
        for (ResourceContentSource source : getContentSources()) {
            String contentFolderPrefix = getFolderPrefix(source.root);
            if (contentFolderPrefix.equals(externalContributionFolderPrefix)) return true;
        }
        return false;
    }
    
    /**
     * Returns prefix of the given folder.
     */
    private static String getFolderPrefix(IPath path) {
        
        // Locale.ENGLISH keeps the lowercasing independent of the user's locale. The prefix is
        // everything before the first underscore, or the whole name if there is none; for example,
        // xdctools_3_20 gives xdctools.
        String folderName = path.lastSegment().toLowerCase(Locale.ENGLISH);
        int end = folderName.indexOf('_');
        if (end == -1) return folderName;
        return folderName.substring(0, end);
    }
    
    /**
     * Cache filled by getContentSources; null means it has not been built yet.
     */
    private List<ResourceContentSource> sources;
}
