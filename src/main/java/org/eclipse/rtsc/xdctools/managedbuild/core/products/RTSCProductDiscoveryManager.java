package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;

/**
 * Discovers the RTSC products installed in the folders of the discovery path.
 * <p>
 * A discovery path entry is either a product's install folder (holding a
 * {@link RTSCProductDescriptor#DESCRIPTOR_FILE}) or a folder whose immediate subfolders are. The
 * path is kept in {@link RTSCProjectCorePreferences}; its default comes from the system property
 * {@value RTSCProjectCorePreferences#DISCOVERY_PATH_PROPERTY}.
 * <p>
 * The manager registers itself with {@link ProductDiscoveryManager#INSTANCE}, so the generic
 * product views see the same types and products. After each discovery it defines, as string
 * substitution variables, the repository and install macros of the highest version of each
 * product type, so that portable repository entries can be resolved.
 * <p>
 * Implemented as singleton.
 */
public class RTSCProductDiscoveryManager implements ProductDiscoveryManager.IProductProvider {

    /** The XDCtools product type. */
    public static final RTSCProductType XDC_PRODUCT_TYPE = new RTSCProductType("com.ti.rtsc.XDCtools", "XDCtools"); //$NON-NLS-1$ //$NON-NLS-2$

    /** Singleton instance */
    public static final RTSCProductDiscoveryManager INSTANCE = new RTSCProductDiscoveryManager();

    /** Start of the description of the variables that discovery defines for product macros. */
    private static final String MACRO_DESCRIPTION_PREFIX = "RTSC product macro: "; //$NON-NLS-1$

    /** Product types by id, one instance per id. */
    private final Map<String, RTSCProductType> productTypes = new LinkedHashMap<String, RTSCProductType>();

    /** Discovered products in discovery-path order; null until the first discovery. */
    private List<RTSCProductDescriptor> products;

    private RTSCProductDiscoveryManager() {
        this.productTypes.put(XDC_PRODUCT_TYPE.getId(), XDC_PRODUCT_TYPE);
        ProductDiscoveryManager.INSTANCE.addProvider(this);
    }

    /**
     * Discovers the installed products, unless that has been done already.
     */
    public void initialize() {
        getAllProducts();
    }

    /**
     * Searches the discovery path again.
     */
    @Override
    public void rediscover() {
        List<RTSCProductDescriptor> discovered = discover(getDiscoveryPath());
        synchronized (this) {
            this.products = discovered;
        }
        defineMacros();
    }

    @Override
    public List<IPath> getDiscoveryPath() {
        return RTSCProjectCorePreferences.getDiscoveryPath();
    }

    /**
     * Stores the discovery path and searches it.
     */
    @Override
    public void setDiscoveryPath(List<IPath> discoveryPath) {
        RTSCProjectCorePreferences.setDiscoveryPath(discoveryPath);
        rediscover();
    }

    /**
     * Returns the one product type object for the id, creating it with the given name if the id is
     * new.
     */
    public synchronized RTSCProductType internProductType(String id, String name) {
        RTSCProductType type = this.productTypes.get(id);
        if (type == null) {
            type = new RTSCProductType(id, name);
            this.productTypes.put(id, type);
        }
        return type;
    }

    /**
     * Returns the product type with the id, or null if no product of that type has been seen.
     */
    public synchronized RTSCProductType getProductType(String id) {
        return this.productTypes.get(id);
    }

    /**
     * Returns the types that have installed products: XDCtools first, the others by name.
     */
    @Override
    public Set<RTSCProductType> getProductTypes() {
        List<RTSCProductType> types = new ArrayList<RTSCProductType>();
        for (RTSCProductDescriptor product : getAllProducts()) {
            if (!types.contains(product.getType()))
                types.add(product.getType());
        }
        types.sort(Comparator.comparing((RTSCProductType t) -> t != XDC_PRODUCT_TYPE)
                .thenComparing(t -> t.getName().toLowerCase(Locale.ENGLISH)));
        return new LinkedHashSet<RTSCProductType>(types);
    }

    /**
     * Returns the types whose products contribute package repositories.
     *
     * @param includeXDCtools whether the XDCtools type is included
     */
    public Set<RTSCProductType> getPackageContributingProductTypes(boolean includeXDCtools) {
        Set<RTSCProductType> types = new LinkedHashSet<RTSCProductType>();
        for (RTSCProductType type : getProductTypes()) {
            if (type == XDC_PRODUCT_TYPE && !includeXDCtools)
                continue;
            for (RTSCProductDescriptor product : getProducts(type)) {
                if (product.isPackageContributing()) {
                    types.add(type);
                    break;
                }
            }
        }
        return types;
    }

    /**
     * Returns the installed products of the type, highest version first, one per version.
     */
    @Override
    public Set<RTSCProductDescriptor> getProducts(IProductType type) {
        return getProducts(type, false);
    }

    /**
     * Returns the installed products of the type, highest version first.
     *
     * @param includeShadowed if true, every installation is listed; if false, a version installed in
     *            several folders is listed once, with the installation found first on the
     *            discovery path
     */
    public Set<RTSCProductDescriptor> getProducts(IProductType type, boolean includeShadowed) {
        List<RTSCProductDescriptor> ofType = new ArrayList<RTSCProductDescriptor>();
        Set<Version> versions = new HashSet<Version>();
        if (type != null) {
            for (RTSCProductDescriptor product : getAllProducts()) {
                if (product.getType().getId().equals(type.getId()) && (versions.add(product.getVersion()) || includeShadowed))
                    ofType.add(product);
            }
        }
        ofType.sort(Comparator.comparing(RTSCProductDescriptor::getVersion).reversed());
        return new LinkedHashSet<RTSCProductDescriptor>(ofType);
    }

    /**
     * Returns the installed versions of the type, highest first.
     */
    public List<Version> getProductVersions2(IProductType type) {
        List<Version> versions = new ArrayList<Version>();
        for (RTSCProductDescriptor product : getProducts(type))
            versions.add(product.getVersion());
        return versions;
    }

    /**
     * Returns the highest installed version of the type, or {@link Version#ZERO} if none is installed.
     */
    public Version getHighestAvailableVersion(IProductType type) {
        Set<RTSCProductDescriptor> ofType = getProducts(type);
        return ofType.isEmpty() ? Version.ZERO : ofType.iterator().next().getVersion();
    }

    /**
     * Returns the installed product of the type with exactly the version, or null.
     */
    public RTSCProductDescriptor getProduct(IProductType type, Version version) {
        for (RTSCProductDescriptor product : getProducts(type)) {
            if (product.getVersion().equals(version))
                return product;
        }
        return null;
    }

    /**
     * Returns all discovered products, discovering them first if needed.
     */
    private List<RTSCProductDescriptor> getAllProducts() {
        boolean discovered = false;
        List<RTSCProductDescriptor> result;
        synchronized (this) {
            if (this.products == null) {
                this.products = discover(getDiscoveryPath());
                discovered = true;
            }
            result = this.products;
        }
        if (discovered)
            defineMacros();
        return result;
    }

    /**
     * Reads the descriptors of the products found in the path's folders. Unreadable descriptors
     * are logged and skipped.
     */
    private static List<RTSCProductDescriptor> discover(List<IPath> discoveryPath) {
        List<RTSCProductDescriptor> found = new ArrayList<RTSCProductDescriptor>();
        for (IPath entry : discoveryPath) {
            File folder = entry.toFile();
            if (new File(folder, RTSCProductDescriptor.DESCRIPTOR_FILE).isFile()) {
                read(folder, found);
                continue;
            }
            File[] children = folder.listFiles(File::isDirectory);
            if (children == null)
                continue;
            Arrays.sort(children);
            for (File child : children)
                read(child, found);
        }
        return Collections.unmodifiableList(found);
    }

    private static void read(File folder, List<RTSCProductDescriptor> found) {
        try {
            RTSCProductDescriptor product = RTSCProductDescriptor.read(folder);
            if (product != null)
                found.add(product);
        }
        catch (IOException x) {
            RTSCManagedBuildCorePlugin.log(new Status(IStatus.WARNING, RTSCManagedBuildCorePlugin.PLUGIN_ID,
                    "Cannot read the RTSC product in " + folder, x)); //$NON-NLS-1$
        }
    }

    /**
     * Defines the repository macro (a comma-separated list of the repositories) and the install
     * macro of the highest version of each product type as value variables, and removes the ones
     * defined before for products that are gone. Variables of the same name that discovery did not
     * define are left alone.
     */
    private void defineMacros() {
        VariablesPlugin variablesPlugin = VariablesPlugin.getDefault();
        if (variablesPlugin == null)
            return; // not running in a framework
        IStringVariableManager manager = variablesPlugin.getStringVariableManager();

        Map<String, String> values = new LinkedHashMap<String, String>();
        Map<String, String> descriptions = new LinkedHashMap<String, String>();
        for (RTSCProductType type : getProductTypes()) {
            RTSCProductDescriptor product = getProducts(type).iterator().next();
            String description = MACRO_DESCRIPTION_PREFIX + type.getName() + " " + product.getVersion().toDisplayString(); //$NON-NLS-1$
            values.putIfAbsent(product.getInstallMacroName(), product.getLocation().toOSString());
            descriptions.putIfAbsent(product.getInstallMacroName(), description);
            if (product.getRepoMacroName() != null) {
                List<String> repositories = new ArrayList<String>();
                for (IPath repository : product.getRepositories())
                    repositories.add(repository.toOSString());
                values.putIfAbsent(product.getRepoMacroName(), String.join(",", repositories)); //$NON-NLS-1$
                descriptions.putIfAbsent(product.getRepoMacroName(), description);
            }
        }

        try {
            List<IValueVariable> stale = new ArrayList<IValueVariable>();
            for (IValueVariable variable : manager.getValueVariables()) {
                String description = variable.getDescription();
                if (description != null && description.startsWith(MACRO_DESCRIPTION_PREFIX) && !values.containsKey(variable.getName()))
                    stale.add(variable);
            }
            manager.removeVariables(stale.toArray(new IValueVariable[stale.size()]));

            List<IValueVariable> added = new ArrayList<IValueVariable>();
            for (Map.Entry<String, String> e : values.entrySet()) {
                IValueVariable variable = manager.getValueVariable(e.getKey());
                if (variable == null) {
                    added.add(manager.newValueVariable(e.getKey(), descriptions.get(e.getKey()), false, e.getValue()));
                }
                else if (!variable.isReadOnly() && variable.getDescription() != null
                        && variable.getDescription().startsWith(MACRO_DESCRIPTION_PREFIX)) {
                    variable.setValue(e.getValue());
                    variable.setDescription(descriptions.get(e.getKey()));
                }
            }
            manager.addVariables(added.toArray(new IValueVariable[added.size()]));
        }
        catch (CoreException x) {
            RTSCManagedBuildCorePlugin.log(x);
        }
    }
}
