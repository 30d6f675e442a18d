/* Stand-in for the host IDE framework's project-modification command extension
 * (com.ti.common.project.core.internal.services.IProjectModificationCommandExtension). */
package com.ti.common.project.core.internal.services;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;

/**
 * A part of a project modification that writes its settings into each configuration of the
 * project.
 */
public interface IProjectModificationCommandExtension {
    /**
     * @param cmd the command being run
     * @param configuration a configuration of the command's project
     */
    void apply(IProjectModificationCommand cmd, IConfiguration configuration) throws CoreException;
}
