/* Stand-in part of CDT (not available): the project description view handed out by CoreModel. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A live view of a project's managed build info.
 */
final class CProjectDescription implements ICProjectDescription {
    private final IManagedBuildInfo info;

    CProjectDescription(IManagedBuildInfo info) {
        this.info = info;
    }

    @Override
    public IProject getProject() {
        return info.getOwner();
    }

    @Override
    public String getName() {
        return info.getOwner().getName();
    }

    @Override
    public ICConfigurationDescription[] getConfigurations() {
        IConfiguration[] configurations = info.getManagedProject().getConfigurations();
        ICConfigurationDescription[] result = new ICConfigurationDescription[configurations.length];
        for (int i = 0; i < configurations.length; i++) {
            result[i] = new CConfigurationDescription(this, configurations[i]);
        }
        return result;
    }

    @Override
    public ICConfigurationDescription getActiveConfiguration() {
        IConfiguration configuration = info.getDefaultConfiguration();
        return configuration != null ? new CConfigurationDescription(this, configuration) : null;
    }

    @Override
    public ICConfigurationDescription getConfigurationById(String id) {
        IConfiguration configuration = info.getManagedProject().getConfiguration(id);
        return configuration != null ? new CConfigurationDescription(this, configuration) : null;
    }

    @Override
    public ICConfigurationDescription createConfiguration(String id, String name, ICConfigurationDescription base)
            throws CoreException {
        IConfiguration baseConfiguration = base != null ? info.getManagedProject().getConfiguration(base.getId()) : null;
        if (baseConfiguration == null || info.getManagedProject().getConfiguration(id) != null)
            throw new CoreException(new Status(IStatus.ERROR, "com.ti.common.stubs", //$NON-NLS-1$
                    "Cannot create configuration " + id + " in " + getName())); //$NON-NLS-1$ //$NON-NLS-2$
        // In CDT a configuration created on a description joins the project only when
        // CoreModel.setProjectDescription applies that description; here the clone joins the
        // managed project at once.
        IConfiguration configuration = info.getManagedProject().createConfigurationClone(baseConfiguration, id);
        configuration.setName(name);
        return new CConfigurationDescription(this, configuration);
    }

    @Override
    public void removeConfiguration(ICConfigurationDescription configuration) {
        if (configuration != null)
            info.getManagedProject().removeConfiguration(configuration.getId());
    }

    @Override
    public String toString() {
        return getName();
    }
}
