package org.eclipse.rtsc.project.core.extdiscovery;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/**
 * Finds, installs and uninstalls the {@link ExtensionSite extension sites} of the RTSC products
 * that {@link RTSCProductDiscoveryManager} discovers.
 * <p>
 * Installing a site records it in {@link RTSCProjectCorePreferences} (so it is remembered across
 * restarts) and installs its bundle jars into the running OSGi framework; uninstalling a site
 * uninstalls them and forgets the site. The bundles take effect fully after a restart, so the
 * methods that change the installed sites answer whether a restart is needed.
 * <p>
 * The manager also creates and initializes the {@link IExtensionSiteDiscoveryDelegate discovery
 * delegates} registered at {@value #DELEGATES_EXTENSION_POINT}.
 * <p>
 * Implemented as singleton.
 */
public class ExtensionSiteDiscoveryManager {

    /** The extension point at which discovery delegates are registered. */
    public static final String DELEGATES_EXTENSION_POINT = RTSCManagedBuildCorePlugin.PLUGIN_ID + ".extensionSiteDiscoveryDelegates"; //$NON-NLS-1$

    /** Singleton instance */
    public static final ExtensionSiteDiscoveryManager INSTANCE = new ExtensionSiteDiscoveryManager();

    /** Prefix of the bundle locations used for the bundles of extension sites. */
    private static final String REFERENCE_PREFIX = "reference:"; //$NON-NLS-1$

    /** The registered delegates; null until they have been created. */
    private List<IExtensionSiteDiscoveryDelegate> delegates;

    private ExtensionSiteDiscoveryManager() {
    }

    /**
     * Creates the discovery delegates registered at {@value #DELEGATES_EXTENSION_POINT} and
     * initializes them. Only the first call has an effect; a delegate that cannot be created or
     * fails to initialize is logged and skipped.
     */
    public synchronized void initializeDelegates() {
        if (this.delegates != null) {
            return;
        }
        this.delegates = new ArrayList<IExtensionSiteDiscoveryDelegate>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(DELEGATES_EXTENSION_POINT)) {
            if (!"delegate".equals(element.getName())) { //$NON-NLS-1$
                continue;
            }
            try {
                Object delegate = element.createExecutableExtension("class"); //$NON-NLS-1$
                if (delegate instanceof IExtensionSiteDiscoveryDelegate) {
                    this.delegates.add((IExtensionSiteDiscoveryDelegate)delegate);
                }
                else {
                    RTSCManagedBuildCorePlugin.log(new Status(IStatus.ERROR, RTSCManagedBuildCorePlugin.PLUGIN_ID,
                            element.getAttribute("class") + " does not implement " + IExtensionSiteDiscoveryDelegate.class.getName())); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            catch (CoreException x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        for (IExtensionSiteDiscoveryDelegate delegate : this.delegates) {
            try {
                delegate.initialize();
            }
            catch (RuntimeException x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
    }

    /**
     * Disposes the delegates created by {@link #initializeDelegates()}.
     */
    public synchronized void disposeDelegates() {
        if (this.delegates == null) {
            return;
        }
        for (IExtensionSiteDiscoveryDelegate delegate : this.delegates) {
            try {
                delegate.dispose();
            }
            catch (RuntimeException x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        this.delegates.clear();
    }

    /**
     * Returns the extension sites of the discovered products that are ready to be installed (the
     * site folder and its bundle jars exist) and are not installed. A site descriptor that cannot
     * be read is logged and skipped.
     *
     * @param monitor
     *            The progress monitor, or null.
     * @return The sites by location: the product types in discovery order, highest version first.
     * @throws CoreException
     *             If the monitor is cancelled.
     */
    public Map<File, ExtensionSite> discoverExtensionSites_ready(IProgressMonitor monitor) throws CoreException {
        Collection<RTSCProductDescriptor> products = new ArrayList<RTSCProductDescriptor>();
        for (RTSCProductType type : RTSCProductDiscoveryManager.INSTANCE.getProductTypes()) {
            products.addAll(RTSCProductDiscoveryManager.INSTANCE.getProducts(type));
        }
        Set<File> installed = RTSCProjectCorePreferences.getInstalledExtensionSites();
        Map<File, ExtensionSite> sites = new LinkedHashMap<File, ExtensionSite>();
        for (ExtensionSite site : readSites(products, monitor)) {
            if (site.isReady() && !installed.contains(site.location)) {
                sites.put(site.location, site);
            }
        }
        return sites;
    }

    /**
     * Uninstalls the installed extension sites whose folder is gone.
     *
     * @param monitor
     *            The progress monitor, or null.
     * @param status
     *            A status to which problems are added, or null to have them thrown.
     * @return True if a site was removed, so that a restart is needed.
     * @throws CoreException
     *             If a bundle cannot be uninstalled and no status is given.
     */
    public boolean cleanUpDeletedExtensionSites(IProgressMonitor monitor, MultiStatus status) throws CoreException {
        Set<File> deleted = new LinkedHashSet<File>();
        for (File site : RTSCProjectCorePreferences.getInstalledExtensionSites()) {
            if (!site.isDirectory()) {
                deleted.add(site);
            }
        }
        if (deleted.isEmpty()) {
            return false;
        }
        return installExtensionSites(Collections.<File, ExtensionSite>emptyMap(), deleted, monitor, status);
    }

    /**
     * Installs extension sites and uninstalls others. A site to be installed replaces the installed
     * sites that conflict with it (same site id or a bundle of the same id); sites that are already
     * installed are left as they are.
     *
     * @param sites
     *            The sites to install, by location.
     * @param sitesToUninstall
     *            The locations of installed sites to uninstall, or null for none.
     * @param monitor
     *            The progress monitor, or null.
     * @param status
     *            A status to which problems are added, or null to have them thrown.
     * @return True if a site was installed or removed, so that a restart is needed.
     * @throws CoreException
     *             If a site cannot be installed or uninstalled and no status is given.
     */
    public synchronized boolean installExtensionSites(Map<File, ExtensionSite> sites, Collection<File> sitesToUninstall,
            IProgressMonitor monitor, MultiStatus status) throws CoreException {
        MultiStatus problems = new MultiStatus(RTSCManagedBuildCorePlugin.PLUGIN_ID, 0, "Problems while installing extension sites", null); //$NON-NLS-1$
        Set<File> installed = RTSCProjectCorePreferences.getInstalledExtensionSites();

        // The sites to remove: those asked for, and the installed ones the new sites replace
        Set<File> toRemove = new LinkedHashSet<File>();
        if (sitesToUninstall != null) {
            toRemove.addAll(sitesToUninstall);
        }
        for (File location : installed) {
            if (sites.containsKey(location) || !location.isDirectory()) {
                continue;
            }
            ExtensionSite old = readSite(location, null);
            if (old == null) {
                continue;
            }
            for (ExtensionSite site : sites.values()) {
                if (old.getSharedId(site) != null) {
                    toRemove.add(location);
                    break;
                }
            }
        }
        toRemove.retainAll(installed);

        SubMonitor sub = SubMonitor.convert(monitor, "Installing extension sites", toRemove.size() + sites.size()); //$NON-NLS-1$
        boolean changed = false;
        for (File location : toRemove) {
            sub.subTask(location.getAbsolutePath());
            uninstallBundles(location, problems);
            installed.remove(location);
            changed = true;
            sub.worked(1);
        }
        for (ExtensionSite site : sites.values()) {
            if (sub.isCanceled()) {
                break;
            }
            sub.subTask(site.location.getAbsolutePath());
            if (!installed.contains(site.location)) {
                String error = site.getError(Collections.<ExtensionSite>emptySet());
                if (error != null) {
                    problems.add(new Status(IStatus.ERROR, RTSCManagedBuildCorePlugin.PLUGIN_ID, error));
                }
                else if (installBundles(site, problems)) {
                    installed.add(site.location);
                    changed = true;
                }
            }
            sub.worked(1);
        }
        if (changed) {
            RTSCProjectCorePreferences.setInstalledExtensionSites(installed);
        }
        report(problems, status);
        return changed;
    }

    /**
     * Installs the RTSC products in the given folders: adds each folder that is not yet searched
     * to the discovery path, discovers the products again, and installs the extension sites of the
     * products found in the folders. A folder may be a product's installation folder or a folder
     * whose sub-folders are installations, like the entries of the discovery path.
     *
     * @param productFolders
     *            The folders.
     * @param status
     *            A status to which problems are added, or null to have them thrown.
     * @param monitor
     *            The progress monitor, or null.
     * @return True if an extension site was installed or removed, so that a restart is needed.
     * @throws CoreException
     *             If a folder holds no RTSC product, or a site cannot be installed, and no status
     *             is given.
     */
    public boolean createAndAddExtensionSites(Collection<IPath> productFolders, MultiStatus status, IProgressMonitor monitor)
            throws CoreException {
        SubMonitor sub = SubMonitor.convert(monitor, "Installing RTSC products", 3); //$NON-NLS-1$
        MultiStatus problems = new MultiStatus(RTSCManagedBuildCorePlugin.PLUGIN_ID, 0, "Problems while installing RTSC products", null); //$NON-NLS-1$

        // Add the folders that no entry covers to the discovery path
        List<IPath> discoveryPath = RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath();
        List<IPath> added = new ArrayList<IPath>();
        for (IPath folder : productFolders) {
            IPath normalized = normalize(folder);
            if (!isCovered(discoveryPath, normalized)) {
                discoveryPath.add(normalized);
                added.add(normalized);
            }
        }
        if (!added.isEmpty()) {
            RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(discoveryPath);
        }
        sub.worked(1);

        // Collect the products in the folders; a folder without one leaves the path again
        Collection<RTSCProductDescriptor> products = new ArrayList<RTSCProductDescriptor>();
        boolean removed = false;
        for (IPath folder : productFolders) {
            IPath normalized = normalize(folder);
            Collection<RTSCProductDescriptor> inFolder = getProductsIn(normalized);
            if (inFolder.isEmpty()) {
                problems.add(new Status(IStatus.ERROR, RTSCManagedBuildCorePlugin.PLUGIN_ID,
                        MessageFormat.format("The folder {0} holds no RTSC product.", folder.toOSString()))); //$NON-NLS-1$
                removed |= added.contains(normalized) && discoveryPath.remove(normalized);
            }
            products.addAll(inFolder);
        }
        if (removed) {
            RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(discoveryPath);
        }
        sub.worked(1);

        // Install the sites of the products that are ready and not installed
        Set<File> installed = RTSCProjectCorePreferences.getInstalledExtensionSites();
        Map<File, ExtensionSite> sites = new LinkedHashMap<File, ExtensionSite>();
        for (ExtensionSite site : readSites(products, null)) {
            if (site.isReady() && !installed.contains(site.location)) {
                sites.put(site.location, site);
            }
        }
        boolean restartNeeded = installExtensionSites(sites, null, sub.split(1), problems);
        report(problems, status);
        return restartNeeded;
    }

    /**
     * Uninstalls RTSC products: removes them from the discovery path, uninstalls their installed
     * extension sites, and discovers the products again. A product whose folder is an entry of the
     * discovery path loses that entry; a product found in the sub-folders of an entry has that
     * entry replaced by the entries of its other installations.
     *
     * @param products
     *            The products.
     * @param monitor
     *            The progress monitor, or null.
     * @return True if an extension site was removed, so that a restart is needed.
     * @throws CoreException
     *             If a bundle of a site cannot be uninstalled.
     */
    public boolean uninstallProducts(Set<RTSCProductDescriptor> products, IProgressMonitor monitor) throws CoreException {
        SubMonitor sub = SubMonitor.convert(monitor, "Uninstalling RTSC products", 2); //$NON-NLS-1$
        Set<IPath> gone = new LinkedHashSet<IPath>();
        Set<File> siteLocations = new LinkedHashSet<File>();
        for (RTSCProductDescriptor product : products) {
            gone.add(normalize(product.getLocation()));
            siteLocations.add(normalize(getSiteLocation(product)));
        }

        // Remove the products from the discovery path
        List<IPath> discoveryPath = new ArrayList<IPath>();
        for (IPath entry : RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath()) {
            IPath normalized = normalize(entry);
            if (isProductFolder(normalized)) {
                if (!gone.contains(normalized)) {
                    discoveryPath.add(entry);
                }
                continue;
            }
            boolean holdsGone = false;
            for (IPath location : gone) {
                holdsGone |= location.removeLastSegments(1).equals(normalized);
            }
            File[] children = normalized.toFile().listFiles(File::isDirectory);
            if (!holdsGone || children == null) {
                discoveryPath.add(entry);
                continue;
            }
            Arrays.sort(children);
            for (File child : children) {
                IPath childPath = IPath.fromFile(child);
                if (isProductFolder(childPath) && !gone.contains(childPath)) {
                    discoveryPath.add(childPath);
                }
            }
        }
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(discoveryPath);
        sub.worked(1);

        // Uninstall the products' sites
        Set<File> sitesToUninstall = new LinkedHashSet<File>();
        for (File site : RTSCProjectCorePreferences.getInstalledExtensionSites()) {
            if (siteLocations.contains(normalize(site))) {
                sitesToUninstall.add(site);
            }
        }
        if (sitesToUninstall.isEmpty()) {
            return false;
        }
        return installExtensionSites(Collections.<File, ExtensionSite>emptyMap(), sitesToUninstall, sub.split(1), null);
    }

    /**
     * Reads the extension sites of the products; products without a site are skipped, and a site
     * descriptor that cannot be read is logged and skipped.
     */
    private static List<ExtensionSite> readSites(Collection<RTSCProductDescriptor> products, IProgressMonitor monitor)
            throws CoreException {
        SubMonitor sub = SubMonitor.convert(monitor, "Discovering extension sites", products.size()); //$NON-NLS-1$
        List<ExtensionSite> sites = new ArrayList<ExtensionSite>();
        for (RTSCProductDescriptor product : products) {
            if (sub.isCanceled()) {
                throw new CoreException(Status.CANCEL_STATUS);
            }
            ExtensionSite site = readSite(getSiteLocation(product), product);
            if (site != null) {
                sites.add(site);
            }
            sub.worked(1);
        }
        return sites;
    }

    /**
     * Reads the site in the folder; returns null if there is none or it cannot be read (which is
     * logged).
     */
    private static ExtensionSite readSite(File location, RTSCProductDescriptor product) {
        try {
            return ExtensionSite.read(location, product);
        }
        catch (IOException x) {
            RTSCManagedBuildCorePlugin.log(new Status(IStatus.WARNING, RTSCManagedBuildCorePlugin.PLUGIN_ID,
                    "Cannot read the extension site in " + location, x)); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Installs the site's bundle jars into the running framework and starts them with their
     * activation policy (which the framework keeps across restarts), so that they take effect. If
     * one fails, the others of the site are uninstalled again and the problem is added to the status.
     *
     * @return True if all bundles were installed and started.
     */
    private static boolean installBundles(ExtensionSite site, MultiStatus problems) {
        if (site.getBundles().isEmpty()) {
            return true;
        }
        BundleContext context = getBundleContext();
        if (context == null) {
            problems.add(new Status(IStatus.ERROR, RTSCManagedBuildCorePlugin.PLUGIN_ID,
                    "Cannot install the bundles of " + site.location + ": no OSGi framework is running")); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        List<Bundle> bundles = new ArrayList<Bundle>();
        String location = null;
        try {
            for (File jar : site.getBundles()) {
                location = jar.getAbsolutePath();
                bundles.add(context.installBundle(REFERENCE_PREFIX + jar.toURI()));
            }
            for (Bundle bundle : bundles) {
                location = bundle.getLocation();
                bundle.start(Bundle.START_ACTIVATION_POLICY);
            }
        }
        catch (BundleException | RuntimeException x) {
            problems.add(new Status(IStatus.ERROR, RTSCManagedBuildCorePlugin.PLUGIN_ID,
                    MessageFormat.format("Cannot install the bundle {0}", location), x)); //$NON-NLS-1$
            for (Bundle bundle : bundles) {
                uninstall(bundle, problems);
            }
            return false;
        }
        return true;
    }

    /**
     * Uninstalls the bundles that were installed from the site folder's plug-ins folder (the site
     * folder itself may be gone).
     */
    private static void uninstallBundles(File siteLocation, MultiStatus problems) {
        BundleContext context = getBundleContext();
        if (context == null) {
            return;
        }
        String prefix = REFERENCE_PREFIX + new File(siteLocation, ExtensionSite.PLUGINS_FOLDER).toURI();
        if (!prefix.endsWith("/")) { //$NON-NLS-1$
            prefix += "/"; //$NON-NLS-1$
        }
        for (Bundle bundle : context.getBundles()) {
            if (bundle.getLocation().startsWith(prefix)) {
                uninstall(bundle, problems);
            }
        }
    }

    private static void uninstall(Bundle bundle, MultiStatus problems) {
        try {
            bundle.uninstall();
        }
        catch (BundleException | RuntimeException x) {
            problems.add(new Status(IStatus.ERROR, RTSCManagedBuildCorePlugin.PLUGIN_ID,
                    MessageFormat.format("Cannot uninstall the bundle {0}", bundle.getLocation()), x)); //$NON-NLS-1$
        }
    }

    /**
     * @return The context of the bundle of this class, or null if not running in a framework.
     */
    private static BundleContext getBundleContext() {
        Bundle bundle = FrameworkUtil.getBundle(ExtensionSiteDiscoveryManager.class);
        return bundle != null ? bundle.getBundleContext() : null;
    }

    /**
     * Adds the problems to the caller's status, or throws them if the caller gave none and they
     * hold an error.
     */
    private static void report(MultiStatus problems, MultiStatus status) throws CoreException {
        if (status != null) {
            for (IStatus problem : problems.getChildren()) {
                status.add(problem);
            }
        }
        else if (problems.getSeverity() == IStatus.ERROR) {
            throw new CoreException(problems);
        }
    }

    /**
     * @return The discovered products (shadowed ones included) whose folder is the folder or one
     *         of its sub-folders.
     */
    private static Collection<RTSCProductDescriptor> getProductsIn(IPath folder) {
        Collection<RTSCProductDescriptor> products = new ArrayList<RTSCProductDescriptor>();
        for (RTSCProductType type : RTSCProductDiscoveryManager.INSTANCE.getProductTypes()) {
            for (RTSCProductDescriptor product : RTSCProductDiscoveryManager.INSTANCE.getProducts(type, true)) {
                if (folder.isPrefixOf(normalize(product.getLocation()))) {
                    products.add(product);
                }
            }
        }
        return products;
    }

    /**
     * @return True if discovery already searches the folder: it is an entry of the path, or it is
     *         an installation folder and its parent folder is an entry.
     */
    private static boolean isCovered(List<IPath> discoveryPath, IPath folder) {
        for (IPath entry : discoveryPath) {
            IPath normalized = normalize(entry);
            if (normalized.equals(folder)
                    || (isProductFolder(folder) && !isProductFolder(normalized) && normalized.equals(folder.removeLastSegments(1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if the folder holds a product descriptor.
     */
    private static boolean isProductFolder(IPath folder) {
        return new File(folder.toFile(), RTSCProductDescriptor.DESCRIPTOR_FILE).isFile();
    }

    /**
     * @return The location of the product's extension site.
     */
    private static File getSiteLocation(RTSCProductDescriptor product) {
        return product.getLocation().append(ExtensionSite.SITE_FOLDER).toFile().getAbsoluteFile();
    }

    private static IPath normalize(IPath path) {
        return IPath.fromFile(normalize(path.toFile()));
    }

    private static File normalize(File file) {
        return file.getAbsoluteFile().toPath().normalize().toFile();
    }
}
