/* Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICProjectDescription (CDT is not
 * available): a view of a managed project's configurations, obtained from
 * CoreModel.getDefault().getProjectDescription(project). Changes apply to the project's build info
 * at once; CoreModel.setProjectDescription saves them. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The build configurations of a project.
 */
public interface ICProjectDescription {
    /** @return the project */
    IProject getProject();

    /** @return the project's name */
    String getName();

    /** @return the descriptions of the configurations */
    ICConfigurationDescription[] getConfigurations();

    /** @return the description of the active configuration, or null */
    ICConfigurationDescription getActiveConfiguration();

    /** @return the description of the configuration with this id, or null */
    ICConfigurationDescription getConfigurationById(String id);

    /**
     * Adds a copy of the base configuration under a new id and name.
     *
     * @throws CoreException if the id is taken or the base is not of this project
     */
    ICConfigurationDescription createConfiguration(String id, String name, ICConfigurationDescription base)
            throws CoreException;

    /** Removes the configuration. */
    void removeConfiguration(ICConfigurationDescription configuration);
}
