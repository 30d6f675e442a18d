/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.IManagedProject (CDT's managed builder is
 * not available): the configurations of a managed project. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

/**
 * The build configurations of one project.
 */
public interface IManagedProject {
    /** @return the configurations, in creation order (a copy) */
    IConfiguration[] getConfigurations();

    /** @return the configuration with this id, or null */
    IConfiguration getConfiguration(String id);

    /** @return the project */
    IResource getOwner();

    /**
     * Creates a configuration with fresh tools (option defaults) and adds it.
     *
     * @throws IllegalArgumentException if the id is taken
     */
    IConfiguration createConfiguration(String id, String name);

    /**
     * Adds a copy of the configuration (name, option values, properties, exclusions) under a new
     * id; the copy's parent is the source.
     *
     * @throws IllegalArgumentException if the id is taken
     */
    IConfiguration createConfigurationClone(IConfiguration source, String id);

    /** Removes the configuration with this id, if there is one. */
    void removeConfiguration(String id);
}
