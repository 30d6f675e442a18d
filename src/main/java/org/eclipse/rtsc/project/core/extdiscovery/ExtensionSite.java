package org.eclipse.rtsc.project.core.extdiscovery;

import com.ti.common.project.core.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;

/**
 * An extension site: the folder {@value #SITE_FOLDER} of an RTSC product installation, which
 * carries IDE extensions (plug-in bundles) for the product.
 * <p>
 * The site is described by the file {@value #DESCRIPTOR_FILE} in its folder, a properties file
 * with the keys {@code id} (the site's id, required) and {@code bundles} (comma-separated file
 * names of the bundle jars in the site's {@value #PLUGINS_FOLDER} folder, may be empty). The id
 * of a bundle is its file name up to the first {@code _} (the usual {@code <id>_<version>.jar}
 * naming). The format is described in {@code stubs/products/SITES.md}.
 * <p>
 * Two sites conflict when they have the same id or carry a bundle of the same id; of two
 * conflicting sites, the one of the higher version of the same product is preferred, otherwise
 * the one that sorts first.
 * <p>
 * Sites are equal when their locations are; they sort by location.
 */
public class ExtensionSite implements Comparable<ExtensionSite> {

    /** Name of the site folder in a product installation. */
    public static final String SITE_FOLDER = "eclipse"; //$NON-NLS-1$

    /** Name of the site descriptor in the site folder. */
    public static final String DESCRIPTOR_FILE = "site.properties"; //$NON-NLS-1$

    /** Name of the folder of the site's bundle jars. */
    public static final String PLUGINS_FOLDER = "plugins"; //$NON-NLS-1$

    /** The site folder (absolute). */
    public final File location;

    /** The site id. */
    private final String id;

    /** The site's bundle jars (absolute), in descriptor order. */
    private final List<File> bundles;

    /** The ids of the site's bundles, in descriptor order. */
    private final List<String> bundleIds;

    /** The product that carries the site, or null if unknown. */
    private final RTSCProductDescriptor product;

    private ExtensionSite(File location, String id, List<File> bundles, List<String> bundleIds, RTSCProductDescriptor product) {
        this.location = location;
        this.id = id;
        this.bundles = Collections.unmodifiableList(bundles);
        this.bundleIds = Collections.unmodifiableList(bundleIds);
        this.product = product;
    }

    /**
     * Reads the site in the given folder.
     *
     * @param location
     *            The site folder.
     * @param product
     *            The product that carries the site, or null if unknown.
     * @return The site, or null if the folder holds no site descriptor.
     * @throws IOException
     *             If the descriptor cannot be read or has no id.
     */
    static ExtensionSite read(File location, RTSCProductDescriptor product) throws IOException {
        location = location.getAbsoluteFile();
        File descriptorFile = new File(location, DESCRIPTOR_FILE);
        if (!descriptorFile.isFile()) {
            return null;
        }

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(descriptorFile)) {
            p.load(in);
        }
        String id = p.getProperty("id", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        if (id.isEmpty()) {
            throw new IOException(descriptorFile + ": id is required"); //$NON-NLS-1$
        }

        List<File> bundles = new ArrayList<File>();
        List<String> bundleIds = new ArrayList<String>();
        File plugins = new File(location, PLUGINS_FOLDER);
        for (String name : p.getProperty("bundles", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            bundles.add(new File(plugins, name));
            int end = name.indexOf('_');
            if (end < 0) {
                end = name.endsWith(".jar") ? name.length() - 4 : name.length(); //$NON-NLS-1$
            }
            bundleIds.add(name.substring(0, end));
        }
        return new ExtensionSite(location, id, bundles, bundleIds, product);
    }

    /**
     * @return The site id.
     */
    String getId() {
        return this.id;
    }

    /**
     * @return The site's bundle jars.
     */
    List<File> getBundles() {
        return this.bundles;
    }

    /**
     * @return The product that carries the site, or null if unknown.
     */
    RTSCProductDescriptor getProduct() {
        return this.product;
    }

    /**
     * @return True if the site folder and all of its bundle jars exist.
     */
    boolean isReady() {
        return getMissingPart() == null;
    }

    /**
     * Returns the reason why the site cannot be installed together with the given sites: its
     * folder or one of its bundles is gone, or a preferred one of the given sites conflicts with
     * it.
     *
     * @param checkedSites
     *            The sites to be installed with this one; this site itself may be among them.
     * @return The error message, or null if there is none.
     */
    public String getError(Set<ExtensionSite> checkedSites) {
        String missing = getMissingPart();
        if (missing != null) {
            return missing;
        }
        for (ExtensionSite other : checkedSites) {
            if (other.equals(this)) {
                continue;
            }
            String shared = getSharedId(other);
            if (shared != null && other.isPreferredOver(this)) {
                return MessageFormat.format("Conflicts with the extension site {0}: both provide {1}.", //$NON-NLS-1$
                        other.location.getAbsolutePath(), shared);
            }
        }
        return null;
    }

    /**
     * Returns a warning when the site belongs to a product version that is older than another
     * discovered version of the same product.
     *
     * @return The warning message, or null if there is none.
     */
    public String getWarning() {
        if (this.product == null) {
            return null;
        }
        Version highest = RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(this.product.getType());
        if (this.product.getVersion().isOlderThan(highest)) {
            return MessageFormat.format("{0} {1} is older than the installed version {2}.", //$NON-NLS-1$
                    this.product.getType().getName(), this.product.getVersion().toDisplayString(), highest.toDisplayString());
        }
        return null;
    }

    /**
     * @return True if the site has not been offered to the user before.
     */
    public boolean isNewlyDiscovered() {
        return !RTSCProjectCorePreferences.getPreviouslyDiscoveredSites().contains(this.location);
    }

    /**
     * Returns an id that both sites provide (the site id or a bundle id), or null if none.
     *
     * @param other
     *            The other site.
     * @return The shared id, or null.
     */
    String getSharedId(ExtensionSite other) {
        if (this.id.equals(other.id)) {
            return this.id;
        }
        Set<String> ids = new LinkedHashSet<String>(this.bundleIds);
        ids.retainAll(other.bundleIds);
        return ids.isEmpty() ? null : ids.iterator().next();
    }

    /**
     * Decides which of two conflicting sites is installed: the one of the higher version of the
     * same product, else the one that sorts first.
     *
     * @param other
     *            The other site.
     * @return True if this site is preferred over the other one.
     */
    private boolean isPreferredOver(ExtensionSite other) {
        if (this.product != null && other.product != null
                && this.product.getType().getId().equals(other.product.getType().getId())) {
            int c = this.product.getVersion().compareTo(other.product.getVersion());
            if (c != 0) {
                return c > 0;
            }
        }
        return compareTo(other) < 0;
    }

    /**
     * @return A message naming the missing site folder or bundle jar, or null if nothing is
     *         missing.
     */
    private String getMissingPart() {
        if (!this.location.isDirectory()) {
            return MessageFormat.format("The extension site folder {0} no longer exists.", this.location.getAbsolutePath()); //$NON-NLS-1$
        }
        for (File bundle : this.bundles) {
            if (!bundle.isFile()) {
                return MessageFormat.format("The bundle {0} of the extension site is missing.", bundle.getAbsolutePath()); //$NON-NLS-1$
            }
        }
        return null;
    }

    @Override
    public int compareTo(ExtensionSite other) {
        return this.location.compareTo(other.location);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ExtensionSite && ((ExtensionSite)obj).location.equals(this.location);
    }

    @Override
    public int hashCode() {
        return this.location.hashCode();
    }

    @Override
    public String toString() {
        return this.id + " (" + this.location.getAbsolutePath() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
