package org.eclipse.rtsc.builddefinitions.xdc.services;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.internal.services.IProjectModificationCommandExtension;
import com.ti.common.project.core.products.ProductReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.builddefinitions.xdc.XDCCoreMessages;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;

/**
 * Project-modification command extension that writes RTSC settings into every configuration of
 * the modified project: the XDCtools version and RTSC products, and the XDC tool's options. The
 * raw platform is taken from the command's data (see
 * {@link XDCInitializerCommand#setRawRTSCPlatform(String, java.util.Map)}).
 * <p>
 * The settings are applied as {@link XDCInitializerCommand} applies them: a setting left
 * <code>null</code> keeps the configuration's value.
 */
public class XDCProjectModificationCommandExtension implements IProjectModificationCommandExtension {

    /** The XDCtools version. */
    public Version xdcVersion;
    /** The RTSC target. */
    public String target;
    /** The RTSC platform, resolved. */
    public String platform;
    /** The build profile. */
    public String buildProfile;
    /** Whether the project builds only an RTSC configuration. */
    public boolean isConfigurationOnly;

    private List<String> xdcPath;
    private Set<String> expandedRepositories;
    private Set<ProductReference> products;
    private final IProjectModificationCommand cmd;

    /**
     * Creates an extension. The raw platform is read from the data of the command that the
     * extension is applied with. Unless {@link #setProducts(Collection)} is called, the
     * configurations keep the products that the command sets on the project.
     */
    public XDCProjectModificationCommandExtension() {
        this.cmd = null;
    }

    /**
     * Creates an extension for the given command, whose data holds the raw platform.
     *
     * @param cmd the command that the extension is added to
     */
    public XDCProjectModificationCommandExtension(IProjectModificationCommand cmd) {
        this.cmd = cmd;
    }

    /**
     * Sets the repositories of the XDC path.
     *
     * @param xdcPath the repositories, in search order; may be <code>null</code>
     */
    public void setXDCPath(List<String> xdcPath) {
        this.xdcPath = (xdcPath != null) ? new ArrayList<String>(xdcPath) : null;
    }

    /**
     * Sets the product types whose repositories are shown expanded.
     *
     * @param expandedRepositories the product type ids; may be <code>null</code>
     */
    public void setExpandedRepositories(Set<String> expandedRepositories) {
        this.expandedRepositories = (expandedRepositories != null) ? new LinkedHashSet<String>(expandedRepositories) : null;
    }

    /**
     * Sets the RTSC products, which replace the products of each configuration.
     *
     * @param products the products; may be <code>null</code> to keep the configuration's products
     */
    public void setProducts(Collection<? extends ProductReference> products) {
        this.products = (products != null) ? new LinkedHashSet<ProductReference>(products) : null;
    }

    @Override
    public void apply(IProjectModificationCommand cmd, IConfiguration configuration) throws CoreException {
        IProjectModificationCommand dataSource = (this.cmd != null) ? this.cmd : cmd;
        String rawPlatform = XDCInitializerCommand.getRawRTSCPlatform(dataSource.getData());
        boolean applied = new XDCInitializerCommand().apply(configuration,
                XDCInitializerCommand.createArguments(xdcVersion, target, platform, rawPlatform, buildProfile,
                        products, xdcPath, null, expandedRepositories, isConfigurationOnly));
        if (!applied) {
            throw new CoreException(new Status(IStatus.ERROR, RTSCProjectUIPlugin.PLUGIN_ID,
                    NLS.bind(XDCCoreMessages.xdcProjectModification_error_noXDCTool, configuration.getName())));
        }
    }
}
