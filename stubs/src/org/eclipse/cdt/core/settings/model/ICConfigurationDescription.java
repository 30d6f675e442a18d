/* Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICConfigurationDescription (CDT is not
 * available): a view of one configuration of a managed project; ManagedBuildManager
 * .getConfigurationForDescription gives the configuration itself. */
package org.eclipse.cdt.core.settings.model;

/**
 * A build configuration of a project description.
 */
public interface ICConfigurationDescription {
    /** @return the configuration id */
    String getId();

    /** @return the configuration name */
    String getName();

    /** @return the project description holding this configuration */
    ICProjectDescription getProjectDescription();
}
