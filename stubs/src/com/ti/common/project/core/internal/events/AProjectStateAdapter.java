/* Stand-in for the host IDE framework's project-state listener adapter
 * (com.ti.common.project.core.internal.events.AProjectStateAdapter). Subclasses are registered at
 * the extension point com.ti.common.stubs.projectStateListeners (<listener class="..."/>) and told
 * by ProjectStateNotifier. */
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Listener to project state changes, with empty methods.
 */
public abstract class AProjectStateAdapter {
    protected AProjectStateAdapter() {
    }

    /**
     * A project holding managed build info was added to the workspace (imported).
     *
     * @param project the description of the project's configurations
     */
    public void onProjectImported(ICProjectDescription project) throws CoreException {
    }
}
