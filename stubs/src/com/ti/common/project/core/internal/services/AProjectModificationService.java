/* Stand-in for the host IDE framework's project-modification service
 * (com.ti.common.project.core.internal.services.AProjectModificationService); obtained from
 * ProjectServiceFactory.INSTANCE. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates and modifies projects.
 */
public abstract class AProjectModificationService {
    protected AProjectModificationService() {
    }

    /** @return a new, empty command for the project */
    public abstract IProjectModificationCommand createCommand(IProject project);

    /**
     * Runs the command: creates or opens the project, copies the template's files into it, stores
     * the template's properties, makes it a managed project with a configuration "Debug" when it
     * has no configuration, sets the products (replacing those of the same types) and the device
     * on every configuration, applies each extension to every configuration and saves the build
     * info.
     *
     * @param callback receives the problems that do not stop the run (e.g. a failed extension)
     * @throws CoreException if the project cannot be created or saved
     */
    public abstract void run(IProjectModificationCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
            throws CoreException;
}
