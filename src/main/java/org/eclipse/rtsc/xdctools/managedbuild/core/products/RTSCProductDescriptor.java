package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 * An installed RTSC product, read from the {@code product.properties} descriptor in its install
 * folder (the format is described in {@code stubs/products/README.md}).
 */
public class RTSCProductDescriptor implements IProduct {

    /** Name of the descriptor file in a product's install folder. */
    public static final String DESCRIPTOR_FILE = "product.properties"; //$NON-NLS-1$

    private final RTSCProductType type;
    private final Version version;
    private final IPath location;
    private final List<IPath> repositories;
    private final List<IPath> resourceLocations;
    private final boolean packageContributing;
    private final String repoMacroName;
    private final String installMacroName;

    private RTSCProductDescriptor(RTSCProductType type, Version version, IPath location, List<IPath> repositories,
            List<IPath> resourceLocations, boolean packageContributing, String repoMacroName, String installMacroName) {
        this.type = type;
        this.version = version;
        this.location = location;
        this.repositories = Collections.unmodifiableList(repositories);
        this.resourceLocations = Collections.unmodifiableList(resourceLocations);
        this.packageContributing = packageContributing;
        this.repoMacroName = repoMacroName;
        this.installMacroName = installMacroName;
    }

    /**
     * Reads the descriptor in the given folder.
     *
     * @return the product, or null if the folder holds no descriptor
     * @throws IOException if the descriptor cannot be read or lacks the type id or a valid version
     */
    static RTSCProductDescriptor read(File folder) throws IOException {
        File descriptorFile = new File(folder, DESCRIPTOR_FILE);
        if (!descriptorFile.isFile())
            return null;

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(descriptorFile)) {
            p.load(in);
        }
        String typeId = p.getProperty("type.id", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        Version version = Version.parse(p.getProperty("version")); //$NON-NLS-1$
        if (typeId.isEmpty() || version == Version.ZERO)
            throw new IOException(descriptorFile + ": type.id and a non-zero version are required"); //$NON-NLS-1$

        RTSCProductType type = RTSCProductDiscoveryManager.INSTANCE.internProductType(typeId,
                p.getProperty("type.name", typeId).trim()); //$NON-NLS-1$
        IPath location = IPath.fromFile(folder.getAbsoluteFile());
        List<IPath> repositories = toLocations(location, p.getProperty("repositories")); //$NON-NLS-1$
        String macroBase = typeId.toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        String repoMacroName = repositories.isEmpty() ? null : p.getProperty("repositoryMacro", macroBase + "_REPOS").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        String installMacroName = p.getProperty("installMacro", macroBase + "_INSTALL_DIR").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        return new RTSCProductDescriptor(type, version, location, repositories,
                toLocations(location, p.getProperty("resources")), //$NON-NLS-1$
                Boolean.parseBoolean(p.getProperty("packageContributing", "false").trim()), //$NON-NLS-1$ //$NON-NLS-2$
                repoMacroName, installMacroName);
    }

    /**
     * Turns a comma-separated list of folders, relative to the install location or absolute, into
     * absolute paths.
     */
    private static List<IPath> toLocations(IPath location, String list) {
        List<IPath> locations = new ArrayList<IPath>();
        if (list == null)
            return locations;
        for (String entry : list.split(",")) { //$NON-NLS-1$
            entry = entry.trim();
            if (entry.isEmpty())
                continue;
            IPath path = IPath.fromOSString(entry);
            locations.add(path.isAbsolute() ? path : location.append(path));
        }
        return locations;
    }

    @Override
    public RTSCProductType getType() {
        return this.type;
    }

    @Override
    public Version getVersion() {
        return this.version;
    }

    @Override
    public IPath getLocation() {
        return this.location;
    }

    /**
     * Returns the absolute locations of the product's package repositories, in descriptor order.
     */
    public List<IPath> getRepositories() {
        return this.repositories;
    }

    /**
     * Returns the absolute locations of the product's resource folders (which need not exist).
     */
    public List<IPath> getResourceLocations() {
        return this.resourceLocations;
    }

    /**
     * Returns true if the product contributes package repositories to a project's XDC path.
     */
    public boolean isPackageContributing() {
        return this.packageContributing;
    }

    /**
     * Returns the name of the macro that stands for all of the product's repositories, or null if
     * the product has none.
     */
    public String getRepoMacroName() {
        return this.repoMacroName;
    }

    /**
     * Returns the name of the macro that stands for the product's install location.
     */
    public String getInstallMacroName() {
        return this.installMacroName;
    }

    @Override
    public String toString() {
        return this.type.getName() + " " + this.version.toDisplayString() + " (" + this.location.toOSString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
