package org.eclipse.rtsc.project.core;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The workspace-wide RTSC settings: the defaults for new RTSC projects (XDCtools version,
 * products, XDC path, target, platform), the product discovery path, and the extension sites
 * already offered to the user and installed.
 * <p>
 * Values are kept in the workspace (instance scope) preferences and written at once. Getters of
 * single values return null when nothing is stored; getters of collections return a new,
 * modifiable collection, empty when nothing is stored.
 */
public final class RTSCProjectCorePreferences {

    /** Preference node (qualifier) of the settings. */
    public static final String QUALIFIER = "org.eclipse.rtsc.project.core"; //$NON-NLS-1$

    /** System property with the default discovery path, folders separated by the path separator. */
    public static final String DISCOVERY_PATH_PROPERTY = "rtsc.discoveryPath"; //$NON-NLS-1$

    private static final String PREF__XDC_VERSION = "xdcVersion"; //$NON-NLS-1$
    private static final String PREF__PRODUCTS = "products"; //$NON-NLS-1$
    private static final String PREF__XDC_PATH = "xdcPath"; //$NON-NLS-1$
    private static final String PREF__INACTIVE_REPOSITORIES = "inactiveRepositories"; //$NON-NLS-1$
    private static final String PREF__RTSC_TARGET = "rtscTarget"; //$NON-NLS-1$
    private static final String PREF__RTSC_PLATFORM = "rtscPlatform"; //$NON-NLS-1$
    private static final String PREF__DISCOVERY_PATH = "discoveryPath"; //$NON-NLS-1$
    private static final String PREF__PREVIOUSLY_DISCOVERED_SITES = "previouslyDiscoveredSites"; //$NON-NLS-1$
    private static final String PREF__INSTALLED_EXTENSION_SITES = "installedExtensionSites"; //$NON-NLS-1$

    /** Separates the entries of stored lists. */
    private static final String SEPARATOR = "\n"; //$NON-NLS-1$
    /** Separates the parts of a stored entry (type id and version, repository and index). */
    private static final String FIELD_SEPARATOR = "\t"; //$NON-NLS-1$

    /**
     * Returns the preferred XDCtools version, or null.
     */
    public static Version getXDCVersion() {
        String value = get(PREF__XDC_VERSION);
        return value != null ? Version.parse(value) : null;
    }

    /**
     * Stores the preferred XDCtools version; null removes it.
     */
    public static void setXDCVersion(Version version) {
        put(PREF__XDC_VERSION, version != null ? version.toString() : null);
    }

    /**
     * Returns the preferred products (besides XDCtools).
     */
    public static Set<ProductReference> getProducts() {
        Set<ProductReference> products = new LinkedHashSet<ProductReference>();
        for (String entry : getList(PREF__PRODUCTS)) {
            int i = entry.indexOf(FIELD_SEPARATOR);
            if (i > 0)
                products.add(new ProductReference(entry.substring(0, i), Version.parse(entry.substring(i + 1))));
        }
        return products;
    }

    /**
     * Stores the preferred products; null removes them.
     */
    public static void setProducts(Set<ProductReference> products) {
        List<String> entries = null;
        if (products != null) {
            entries = new ArrayList<String>();
            for (ProductReference product : products)
                entries.add(product.typeId + FIELD_SEPARATOR + product.version);
        }
        putList(PREF__PRODUCTS, entries);
    }

    /**
     * Returns the preferred XDC path (package repositories, in order).
     */
    public static List<String> getXDCPath() {
        return getList(PREF__XDC_PATH);
    }

    /**
     * Stores the preferred XDC path; null removes it.
     */
    public static void setXDCPath(List<String> xdcPath) {
        putList(PREF__XDC_PATH, xdcPath);
    }

    /**
     * Returns the repositories that are listed but left out of the XDC path, with their positions
     * in the list.
     */
    public static Map<String, Integer> getInactiveRepositories() {
        Map<String, Integer> repositories = new LinkedHashMap<String, Integer>();
        for (String entry : getList(PREF__INACTIVE_REPOSITORIES)) {
            int i = entry.lastIndexOf(FIELD_SEPARATOR);
            if (i < 0)
                continue;
            try {
                repositories.put(entry.substring(0, i), Integer.valueOf(entry.substring(i + 1)));
            }
            catch (NumberFormatException x) {
                // skip a damaged entry
            }
        }
        return repositories;
    }

    /**
     * Stores the inactive repositories; null removes them.
     */
    public static void setInactiveRepositories(Map<String, Integer> repositories) {
        List<String> entries = null;
        if (repositories != null) {
            entries = new ArrayList<String>();
            for (Map.Entry<String, Integer> e : repositories.entrySet())
                entries.add(e.getKey() + FIELD_SEPARATOR + e.getValue());
        }
        putList(PREF__INACTIVE_REPOSITORIES, entries);
    }

    /**
     * Returns the preferred RTSC target, or null.
     */
    public static String getRTSCTarget() {
        return get(PREF__RTSC_TARGET);
    }

    /**
     * Stores the preferred RTSC target; null removes it.
     */
    public static void setRTSCTarget(String target) {
        put(PREF__RTSC_TARGET, target);
    }

    /**
     * Returns the preferred RTSC platform, or null.
     */
    public static String getRTSCPlatform() {
        return get(PREF__RTSC_PLATFORM);
    }

    /**
     * Stores the preferred RTSC platform; null removes it.
     */
    public static void setRTSCPlatform(String platform) {
        put(PREF__RTSC_PLATFORM, platform);
    }

    /**
     * Returns the folders searched for installed RTSC products. Until a path is stored, it is the
     * value of the system property {@value #DISCOVERY_PATH_PROPERTY} (folders separated by the
     * platform's path separator), or empty.
     */
    public static List<IPath> getDiscoveryPath() {
        List<String> entries;
        if (get(PREF__DISCOVERY_PATH) != null) {
            entries = getList(PREF__DISCOVERY_PATH);
        }
        else {
            entries = new ArrayList<String>();
            for (String entry : System.getProperty(DISCOVERY_PATH_PROPERTY, "").split(File.pathSeparator)) { //$NON-NLS-1$
                if (!entry.trim().isEmpty())
                    entries.add(entry.trim());
            }
        }
        List<IPath> path = new ArrayList<IPath>();
        for (String entry : entries)
            path.add(IPath.fromOSString(entry));
        return path;
    }

    /**
     * Stores the discovery path; null restores the default.
     */
    public static void setDiscoveryPath(List<IPath> discoveryPath) {
        List<String> entries = null;
        if (discoveryPath != null) {
            entries = new ArrayList<String>();
            for (IPath entry : discoveryPath)
                entries.add(entry.toOSString());
        }
        putList(PREF__DISCOVERY_PATH, entries);
    }

    /**
     * Returns the extension sites that have been offered to the user before.
     */
    public static Set<File> getPreviouslyDiscoveredSites() {
        return getFiles(PREF__PREVIOUSLY_DISCOVERED_SITES);
    }

    /**
     * Stores the extension sites that have been offered to the user; null removes them.
     */
    public static void setPreviouslyDiscoveredSites(Set<File> sites) {
        putFiles(PREF__PREVIOUSLY_DISCOVERED_SITES, sites);
    }

    /**
     * Returns the extension sites that are installed.
     */
    public static Set<File> getInstalledExtensionSites() {
        return getFiles(PREF__INSTALLED_EXTENSION_SITES);
    }

    /**
     * Stores the extension sites that are installed; null removes them.
     */
    public static void setInstalledExtensionSites(Set<File> sites) {
        putFiles(PREF__INSTALLED_EXTENSION_SITES, sites);
    }

    private static Set<File> getFiles(String key) {
        Set<File> files = new LinkedHashSet<File>();
        for (String entry : getList(key))
            files.add(new File(entry));
        return files;
    }

    private static void putFiles(String key, Set<File> files) {
        List<String> entries = null;
        if (files != null) {
            entries = new ArrayList<String>();
            for (File file : files)
                entries.add(file.getPath());
        }
        putList(key, entries);
    }

    private static IEclipsePreferences getNode() {
        return InstanceScope.INSTANCE.getNode(QUALIFIER);
    }

    private static String get(String key) {
        return getNode().get(key, null);
    }

    private static List<String> getList(String key) {
        List<String> entries = new ArrayList<String>();
        String value = get(key);
        if (value != null) {
            for (String entry : value.split(SEPARATOR)) {
                if (!entry.isEmpty())
                    entries.add(entry);
            }
        }
        return entries;
    }

    private static void putList(String key, Collection<String> entries) {
        put(key, entries != null ? String.join(SEPARATOR, entries) : null);
    }

    private static void put(String key, String value) {
        IEclipsePreferences node = getNode();
        if (value != null)
            node.put(key, value);
        else
            node.remove(key);
        try {
            node.flush();
        }
        catch (BackingStoreException x) {
            RTSCManagedBuildCorePlugin.log(x);
        }
    }

    private RTSCProjectCorePreferences() {
    }
}
