/* Stand-in part of CDT's managed builder (not available): the build info of a project. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IProject;

/**
 * Build info of one project: its managed project and the active configuration.
 */
final class ManagedBuildInfo implements IManagedBuildInfo {
    final IProject project;
    final ManagedProject managedProject;
    Configuration defaultConfiguration;
    boolean rebuild;

    ManagedBuildInfo(IProject project) {
        this.project = project;
        this.managedProject = new ManagedProject(this);
    }

    @Override
    public IProject getOwner() {
        return project;
    }

    @Override
    public IManagedProject getManagedProject() {
        return managedProject;
    }

    @Override
    public IConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    @Override
    public void setDefaultConfiguration(IConfiguration configuration) {
        if (configuration instanceof Configuration && managedProject.configurations.get(configuration.getId()) == configuration)
            defaultConfiguration = (Configuration) configuration;
    }

    @Override
    public void setRebuildState(boolean rebuild) {
        this.rebuild = rebuild;
    }

    @Override
    public boolean needsRebuild() {
        return rebuild;
    }
}
