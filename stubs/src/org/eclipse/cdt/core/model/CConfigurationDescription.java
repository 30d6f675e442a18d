/* Stand-in part of CDT (not available): the configuration description view of CProjectDescription. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * A view of one configuration.
 */
final class CConfigurationDescription implements ICConfigurationDescription {
    private final ICProjectDescription projectDescription;
    private final IConfiguration configuration;

    CConfigurationDescription(ICProjectDescription projectDescription, IConfiguration configuration) {
        this.projectDescription = projectDescription;
        this.configuration = configuration;
    }

    @Override
    public String getId() {
        return configuration.getId();
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public ICProjectDescription getProjectDescription() {
        return projectDescription;
    }

    @Override
    public String toString() {
        return configuration.toString();
    }
}
