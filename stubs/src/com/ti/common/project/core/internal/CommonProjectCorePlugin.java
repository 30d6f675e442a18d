/* Stand-in for the host IDE framework's project-core plug-in class
 * (com.ti.common.project.core.internal.CommonProjectCorePlugin): configuration initializers and the
 * project templates of the installed products. */
package com.ti.common.project.core.internal;

import com.ti.common.project.core.initializer.ConfigurationInitializer;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

/**
 * The project core of the host IDE.
 */
public final class CommonProjectCorePlugin {
    /** Id of the bundle that holds the host framework stand-ins. */
    public static final String PLUGIN_ID = "com.ti.common.stubs"; //$NON-NLS-1$

    private static final CommonProjectCorePlugin INSTANCE = new CommonProjectCorePlugin();

    private CommonProjectCorePlugin() {
    }

    public static CommonProjectCorePlugin getDefault() {
        return INSTANCE;
    }

    /**
     * @return the initializer of the configuration
     */
    public ConfigurationInitializer getConfigurationInitializer(IConfiguration configuration) {
        return new ConfigurationInitializer(configuration);
    }

    /**
     * @return the initializer of the configuration that the description stands for
     */
    public ConfigurationInitializer getConfigurationInitializer(ICConfigurationDescription configuration) {
        return new ConfigurationInitializer(ManagedBuildManager.getConfigurationForDescription(configuration));
    }

    /**
     * Reads the project templates of every installed product (see stubs/products/TEMPLATES.md).
     *
     * @param attributes the project the templates are listed for (templates are not filtered by it)
     * @param flat true to list the templates only, without their groups
     * @param includeEmptyGroups true to list groups that hold no template as well
     * @return the templates
     */
    public ProjectTemplateCollection getProjectTemplates(ProjectAttributes attributes, boolean flat, boolean includeEmptyGroups) {
        return ProjectTemplateCollection.read(flat, includeEmptyGroups);
    }
}
