/* Stand-in for CDT's org.eclipse.cdt.core.model.CoreModel (CDT is not available): hands out project
 * descriptions, which are views of the managed build info of projects. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Entry to the project descriptions.
 */
public final class CoreModel {
    private static final CoreModel INSTANCE = new CoreModel();

    private CoreModel() {
    }

    public static CoreModel getDefault() {
        return INSTANCE;
    }

    /**
     * @return the description of the project's configurations, or null when the project is not an
     *         accessible managed project
     */
    public ICProjectDescription getProjectDescription(IProject project) {
        IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
        return info != null ? new CProjectDescription(info) : null;
    }

    /**
     * Saves the description's changes (which the build info already holds) with the project.
     *
     * @throws CoreException if the build info cannot be saved
     */
    public void setProjectDescription(IProject project, ICProjectDescription description) throws CoreException {
        if (!ManagedBuildManager.saveBuildInfo(project, true))
            throw new CoreException(new Status(IStatus.ERROR, "com.ti.common.stubs", //$NON-NLS-1$
                    "Cannot save the build info of " + project.getName())); //$NON-NLS-1$
    }
}
