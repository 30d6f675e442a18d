/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo (CDT's managed builder
 * is not available): the build info of a project, saved in its file .rtscbuild. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IProject;

/**
 * Build info of a managed project.
 */
public interface IManagedBuildInfo {
    /** @return the project */
    IProject getOwner();

    /** @return the managed project */
    IManagedProject getManagedProject();

    /** @return the active (default) configuration, or null when there is none */
    IConfiguration getDefaultConfiguration();

    /** Makes the configuration the active one. */
    void setDefaultConfiguration(IConfiguration configuration);

    /** Marks whether the project must be rebuilt. */
    void setRebuildState(boolean rebuild);

    /** @return whether the project must be rebuilt */
    boolean needsRebuild();
}
