/* Stand-in for the host IDE framework's project utilities
 * (com.ti.common.project.core.util.CTIProjectCoreUtils): build configurations, products of a
 * configuration, build exclusions, build options, macro references and project settings, on top of
 * the managed-build stand-in (org.eclipse.cdt.managedbuilder.core). */
package com.ti.common.project.core.util;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Project utilities of the host IDE.
 */
public final class CTIProjectCoreUtils {
    /** Configuration property holding the products: comma list of {@code typeId:version}. */
    private static final String PRODUCTS_PROPERTY = "products"; //$NON-NLS-1$

    private static final ProjectSettingsManager PROJECT_SETTINGS_MANAGER = new ProjectSettingsManager();

    private CTIProjectCoreUtils() {
    }

    /** @return the manager of project-level settings */
    public static ProjectSettingsManager getProjectSettingsManager() {
        return PROJECT_SETTINGS_MANAGER;
    }

    /** @return the project's build info, or null when it is not an accessible managed project */
    public static IManagedBuildInfo getBuildInfo(IProject project) {
        return ManagedBuildManager.getBuildInfo(project);
    }

    /** @return the project's managed project, or null */
    public static IManagedProject getManagedProject(IProject project) {
        IManagedBuildInfo info = getBuildInfo(project);
        return info != null ? info.getManagedProject() : null;
    }

    /** @return the project's active configuration, or null */
    public static IConfiguration getActiveBuildConfiguration(IProject project) {
        IManagedBuildInfo info = getBuildInfo(project);
        return info != null ? info.getDefaultConfiguration() : null;
    }

    /** @return the settings stored with the configuration */
    public static ConfigurationSettings getConfigurationSettings(IConfiguration configuration) {
        return new ConfigurationSettings(configuration);
    }

    /** Saves the project's build info; @return whether it is saved */
    public static boolean saveBuildInfo(IProject project) {
        return ManagedBuildManager.saveBuildInfo(project, true);
    }

    /**
     * @return whether the file is made by the build: derived, or inside a top-level folder named
     *         like one of the project's configurations (the build output folders)
     */
    public static boolean isGeneratedResource(IFile file) {
        if (file.isDerived(IResource.CHECK_ANCESTORS))
            return true;
        IManagedProject managedProject = getManagedProject(file.getProject());
        IPath path = file.getProjectRelativePath();
        if (managedProject == null || path.segmentCount() < 2)
            return false;
        for (IConfiguration configuration : managedProject.getConfigurations()) {
            if (configuration.getName().equals(path.segment(0)))
                return true;
        }
        return false;
    }

    /** @return whether the file is excluded from the build of its project's active configuration */
    public static boolean isExcludedFromBuild(IFile file) {
        IConfiguration configuration = getActiveBuildConfiguration(file.getProject());
        return configuration != null && isExcludedFromBuild(file, configuration);
    }

    /** @return whether the resource (or a parent folder) is excluded from the configuration's build */
    public static boolean isExcludedFromBuild(IResource resource, IConfiguration configuration) {
        return configuration.isExcluded(resource.getProjectRelativePath());
    }

    /**
     * Excludes the resource from the configuration's build, or includes it again.
     *
     * @return whether that changed the configuration
     */
    public static boolean excludeFromBuild(IResource resource, IConfiguration configuration, boolean exclude) {
        return configuration.setExcluded(resource.getProjectRelativePath(), exclude);
    }

    /** @return the configuration at the root of the configuration's parent chain */
    public static IConfiguration getRootSuperClass(IConfiguration configuration) {
        IConfiguration root = configuration;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    /** @return an id {@code <configuration id>.<n>} that no configuration of its project has */
    public static String generateChildId(IConfiguration configuration) {
        IManagedProject managedProject = configuration.getManagedProject();
        for (int n = 1;; n++) {
            String id = configuration.getId() + '.' + n;
            if (managedProject == null || managedProject.getConfiguration(id) == null)
                return id;
        }
    }

    /**
     * Sets an option of the tool in the tool's configuration.
     *
     * @param value a String, Boolean or String[] by the option's value type
     * @throws BuildException if the value does not fit the option
     */
    public static void setBuildOption(ITool tool, IOption option, Object value) throws BuildException {
        ManagedBuildManager.setOptionValue(tool.getParent(), tool, option, value);
    }

    /** @return the reference {@code ${name}} */
    public static String createMacroRef(String name) {
        return "${" + name + '}'; //$NON-NLS-1$
    }

    /** @return the reference {@code ${name}/path} (just {@code ${name}} for an empty path) */
    public static String createMacroRef(String name, String path) {
        return path == null || path.isEmpty() ? createMacroRef(name) : createMacroRef(name) + '/' + path;
    }

    /** @return the text without one pair of enclosing double quotes */
    public static String unquote(String text) {
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
            return text.substring(1, text.length() - 1);
        return text;
    }

    /** @return the products of the configuration, in their order (a new set) */
    public static Set<ProductReference> getProducts(IConfiguration configuration) {
        Set<ProductReference> products = new LinkedHashSet<ProductReference>();
        String value = configuration.getProperty(PRODUCTS_PROPERTY);
        if (value == null || value.isEmpty())
            return products;
        for (String entry : value.split(",")) { //$NON-NLS-1$
            int separator = entry.lastIndexOf(':');
            if (separator > 0)
                products.add(new ProductReference(entry.substring(0, separator), Version.parse(entry.substring(separator + 1))));
        }
        return products;
    }

    /**
     * Replaces the products of the configuration.
     *
     * @return whether that changed the configuration (the products or their order)
     */
    public static boolean setProducts(IConfiguration configuration, Collection<? extends ProductReference> products) {
        List<String> entries = new ArrayList<String>();
        for (ProductReference product : new LinkedHashSet<ProductReference>(products)) {
            entries.add(product.typeId + ':' + product.version);
        }
        String value = entries.isEmpty() ? null : String.join(",", entries); //$NON-NLS-1$
        String old = configuration.getProperty(PRODUCTS_PROPERTY);
        if (value == null ? old == null : value.equals(old))
            return false;
        configuration.setProperty(PRODUCTS_PROPERTY, value);
        return true;
    }

    /**
     * The settings stored with a configuration.
     */
    public static final class ConfigurationSettings {
        private final IConfiguration configuration;

        ConfigurationSettings(IConfiguration configuration) {
            this.configuration = configuration;
        }

        /** @return the configuration's products */
        public Set<ProductReference> getProducts() {
            return CTIProjectCoreUtils.getProducts(configuration);
        }

        /** @return the configuration's product of the type, or null */
        public ProductReference getProduct(String typeId) {
            String resolvedTypeId = ProductDiscoveryManager.INSTANCE.resolveProductTypeId(typeId);
            for (ProductReference product : getProducts()) {
                if (product.typeId.equals(typeId) || product.typeId.equals(resolvedTypeId)
                        || ProductDiscoveryManager.INSTANCE.resolveProductTypeId(product.typeId).equals(resolvedTypeId))
                    return product;
            }
            return null;
        }
    }

    /**
     * Project-level settings: the template properties of a project, kept in its project
     * preferences (.settings/com.ti.common.stubs.templateProperties.prefs).
     */
    public static final class ProjectSettingsManager {
        private static final String NODE = "com.ti.common.stubs.templateProperties"; //$NON-NLS-1$

        ProjectSettingsManager() {
        }

        /** @return the project's template properties (a new map; empty for none) */
        public Map<String, Object> getTemplateProperties(IProject project) {
            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            if (project == null || !project.isAccessible())
                return properties;
            IEclipsePreferences node = new ProjectScope(project).getNode(NODE);
            try {
                for (String key : node.keys()) {
                    properties.put(key, node.get(key, null));
                }
            } catch (BackingStoreException x) {
                Platform.getLog(CTIProjectCoreUtils.class).error("Cannot read the template properties of " + project.getName(), x); //$NON-NLS-1$
            }
            return properties;
        }

        /**
         * Stores the properties over the project's template properties (a null value removes the
         * key).
         *
         * @return whether they are stored
         */
        public boolean setTemplateProperties(IProject project, Map<String, String> properties) {
            if (project == null || !project.isAccessible())
                return false;
            IEclipsePreferences node = new ProjectScope(project).getNode(NODE);
            for (Map.Entry<String, String> property : properties.entrySet()) {
                if (property.getValue() == null)
                    node.remove(property.getKey());
                else
                    node.put(property.getKey(), property.getValue());
            }
            try {
                node.flush();
                return true;
            } catch (BackingStoreException x) {
                Platform.getLog(CTIProjectCoreUtils.class).error("Cannot store the template properties of " + project.getName(), x); //$NON-NLS-1$
                return false;
            }
        }
    }
}
