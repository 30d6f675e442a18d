package org.eclipse.rtsc.xdctools.managedbuild.ui.preferences;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.ui.internal.CommonProjectUIPlugin;
import com.ti.common.project.ui.internal.preferences.IBuildPreferencePageContribution;
import com.ti.common.project.ui.internal.preferences.ICorePreferenceProvider;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductReference;

/**
 * Provider of RTSC specific preference items.
 * <p>
 * Implemented as singleton.
 */
public class RTSCPreferenceProvider {
    
    /**
     * Singleton instance
     */
    public static final RTSCPreferenceProvider INSTANCE = new RTSCPreferenceProvider();
    
    /**
     * Returns XDC tool location for the version stored in the preferences, or for the latest available version.
     */
    public IPath getXDCToolLocation() {
        
        // A stored version is replaced by its supported match when one exists, and is otherwise
        // kept unchanged. With nothing stored, the highest available version is used.
        Version toolVersion = RTSCProjectCorePreferences.getXDCVersion();
        if (toolVersion != null) {
            Version supportedToolVersion = XDCToolDiscoveryManager.findSupportedToolVersion(toolVersion);
            if (supportedToolVersion != null)
                toolVersion = supportedToolVersion;
        } else { // Get latest version
            Version highestToolVersion = XDCToolDiscoveryManager.getHighestAvailableVersion();
            if (highestToolVersion != null)
                toolVersion = highestToolVersion;
        }
        if (toolVersion == null)
            return null;
        RTSCProductDescriptor tool = XDCToolDiscoveryManager.getTool(toolVersion);
        // The kept version may have no matching installed tool. In that case no location is
        // returned.
        if (tool == null)
            return null;
        
        return tool.getLocation();
    }
    
    /**
     * Returns codegen tool location specified in the preferences
     */
    public IPath getCodegenToolLocation() {
        
        // The first contribution that implements ICorePreferenceProvider decides the result, and
        // later ones are ignored. If there is none, the result is null.
        for (IBuildPreferencePageContribution bpc : CommonProjectUIPlugin.getDefault().getBuildPreferencesPageContributions()) {
            
            if (bpc instanceof ICorePreferenceProvider)
                return ((ICorePreferenceProvider) bpc).getCodegenToolLocation();
        }
        
        return null;
    }
    
    /**
     * Returns references to the RTSC products stored in the preferences.
     * <p>
     * Products that are not {@link RTSCProductDescriptor}s are skipped; the rest are wrapped in
     * {@link RTSCProductReference}s.
     *
     * @deprecated Use {@link #getProducts2()}.
     */
    @Deprecated
    public Set<RTSCProductReference> getProducts() {
        
        // A LinkedHashSet keeps the order of the preferences and drops references that are equal.
        Set<RTSCProductReference> rtscProducts = new LinkedHashSet<RTSCProductReference>();
        for (ProductReference productRef : getProducts2()) {
            IProduct product = productRef.getProduct();
            if (product instanceof RTSCProductDescriptor)
                rtscProducts.add(new RTSCProductReference((RTSCProductDescriptor) product));
        }
        
        return rtscProducts;
    }
    
    /**
     * Returns product references stored in the preferences.
     */
    public Set<ProductReference> getProducts2() {
        return RTSCProjectCorePreferences.getProducts();
    }
    
    /**
     * Enables the highest available version of the specified product in the RTSC preferences.
     * 
     * @param productTypeId id of the product type
     * @return true if product was successfully enabled
     */
    public boolean enableRTSCProduct(String productTypeId) {
        
        IProductType productType = ProductDiscoveryManager.INSTANCE.getProductType(productTypeId);
        if (productType == null) return false;
        
        Version productVersion = ProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(productType);
        // Version.ZERO, compared by identity, means no version of this type is available.
        if (productVersion == Version.ZERO) return false;
        
        IProduct product = ProductDiscoveryManager.INSTANCE.getProduct(productType, productVersion);
        if (product == null) return false;
        
        // This is a read-modify-write of the stored set. Adding an already enabled product leaves
        // the set unchanged but still returns true.
        Set<ProductReference> products = RTSCProjectCorePreferences.getProducts();
        products.add(new ProductReference(product));
        RTSCProjectCorePreferences.setProducts(products);
        
        return true;
    }
    
    /**
     * Returns RTSC repositories path stored in the preferences.
     */
    public List<IPath> getXDCPath() {
        
        List<IPath> xdcPath = new LinkedList<IPath>();
        // Each entry is parsed with the platform's separator rules, and the stored order is kept.
        for (String repository : RTSCProjectCorePreferences.getXDCPath())
            xdcPath.add(Path.fromOSString(repository));
        
        return xdcPath;
    }
    
    public String getXDCTarget() {
        return RTSCProjectCorePreferences.getRTSCTarget();
    }
    
    public String getXDCPlatform() {
        return RTSCProjectCorePreferences.getRTSCPlatform();
    }
    
    /**
     * Prevents others from instantiating this class
     */
    private RTSCPreferenceProvider() {
    }
}
