package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCServer;

/**
 * The RTSC view of an installed product: its package repositories, in absolute and in portable
 * (macro-based) form.
 */
public class RTSCProduct implements IProduct {

    private final RTSCProductDescriptor descriptor;

    private RTSCProduct(RTSCProductDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns the RTSC view of the given product, or null if it is not an installed RTSC product.
     */
    public static RTSCProduct getAdapter(IProduct product) {
        if (product instanceof RTSCProduct)
            return (RTSCProduct) product;
        if (product instanceof RTSCProductDescriptor)
            return new RTSCProduct((RTSCProductDescriptor) product);
        if (product == null || product.getType() == null)
            return null;
        RTSCProductType type = RTSCProductDiscoveryManager.INSTANCE.getProductType(product.getType().getId());
        if (type == null)
            return null;
        RTSCProductDescriptor descriptor = RTSCProductDiscoveryManager.INSTANCE.getProduct(type, product.getVersion());
        return descriptor != null ? new RTSCProduct(descriptor) : null;
    }

    @Override
    public RTSCProductType getType() {
        return this.descriptor.getType();
    }

    @Override
    public Version getVersion() {
        return this.descriptor.getVersion();
    }

    @Override
    public IPath getLocation() {
        return this.descriptor.getLocation();
    }

    /**
     * Returns the product's descriptor.
     */
    public RTSCProductDescriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Returns the absolute locations of the product's package repositories.
     */
    public Set<IPath> getPackageRepositoryLocations() {
        return new LinkedHashSet<IPath>(this.descriptor.getRepositories());
    }

    /**
     * Returns the portable, unexpanded form of the product's repositories: one reference to the
     * repository macro.
     */
    public List<String> getPortablePackageRepositoryLocations() {
        return getPortablePackageRepositoryLocations(false);
    }

    /**
     * Returns the portable form of the product's repositories.
     *
     * @param expanded if false, one reference to the repository macro (e.g.
     *            {@code ${COM_TI_SDO_GRACE_REPOS}}); if true, one entry per repository, relative to
     *            the install-location macro where the repository lies inside the install folder
     *            (e.g. {@code ${COM_TI_SDO_GRACE_INSTALL_DIR}/packages}) and absolute otherwise
     */
    public List<String> getPortablePackageRepositoryLocations(boolean expanded) {
        List<IPath> repositories = this.descriptor.getRepositories();
        if (repositories.isEmpty())
            return Collections.emptyList();
        if (!expanded)
            return Collections.singletonList("${" + this.descriptor.getRepoMacroName() + "}"); //$NON-NLS-1$ //$NON-NLS-2$

        List<String> portable = new ArrayList<String>();
        IPath location = this.descriptor.getLocation();
        for (IPath repository : repositories) {
            if (location.isPrefixOf(repository)) {
                IPath relative = repository.removeFirstSegments(location.segmentCount()).setDevice(null);
                String macroRef = "${" + this.descriptor.getInstallMacroName() + "}"; //$NON-NLS-1$ //$NON-NLS-2$
                portable.add(relative.isEmpty() ? macroRef : macroRef + "/" + relative.makeRelative().toPortableString()); //$NON-NLS-1$
            }
            else {
                portable.add(repository.toString());
            }
        }
        return portable;
    }

    /**
     * Returns the name of the macro that stands for all of the product's repositories, or null if
     * the product has none.
     */
    public String getRepoMacroName() {
        return this.descriptor.getRepoMacroName();
    }

    /**
     * Returns true if one of the product's repositories holds platforms, i.e. has a platforms
     * file (see {@link RTSCServer#PLATFORMS_FILE}).
     */
    public boolean containsPlatforms() {
        for (IPath repository : this.descriptor.getRepositories()) {
            if (new File(repository.toFile(), RTSCServer.PLATFORMS_FILE).isFile())
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RTSCProduct && ((RTSCProduct) obj).descriptor == this.descriptor;
    }

    @Override
    public int hashCode() {
        return this.descriptor.hashCode();
    }

    @Override
    public String toString() {
        return this.descriptor.toString();
    }
}
