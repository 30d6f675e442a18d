/* Stand-in for the host IDE framework's project-state event source: tells the listeners registered
 * at the extension point com.ti.common.stubs.projectStateListeners (<listener class="..."/>) when a
 * project holding managed build info is added to the workspace. */
package com.ti.common.project.core.internal.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Reports imported projects to the registered project-state listeners. A project counts as
 * imported when it is added to the workspace (or replaces a deleted one) open and with managed
 * build info, or when a project added closed is first opened with it; it is reported once its
 * build info is in the workspace (which opening with a background refresh brings later). Projects
 * made by the project-modification service are not imports.
 */
public final class ProjectStateNotifier implements IResourceChangeListener {
    /** The extension point of the listeners. */
    public static final String EXTENSION_POINT = "com.ti.common.stubs.projectStateListeners"; //$NON-NLS-1$

    private static ProjectStateNotifier instance;

    /** Projects added closed, not yet opened. */
    private final Set<IProject> addedClosed = new HashSet<IProject>();
    /** Imported projects whose build info was not yet in the workspace. */
    private final Set<IProject> awaitingBuildInfo = new HashSet<IProject>();
    /** Projects being created by the host, which are no imports. */
    private static final Set<IProject> CREATED = Collections.synchronizedSet(new HashSet<IProject>());

    private List<AProjectStateAdapter> listeners;

    private ProjectStateNotifier() {
    }

    /**
     * Starts reporting imports (once; later calls do nothing). Called by the host's startup.
     */
    public static synchronized void install() {
        if (instance == null) {
            instance = new ProjectStateNotifier();
            ResourcesPlugin.getWorkspace().addResourceChangeListener(instance, IResourceChangeEvent.POST_CHANGE);
        }
    }

    /**
     * Marks a project that the host is about to create, so that its addition is not reported as
     * an import.
     */
    public static void projectCreatedByHost(IProject project) {
        CREATED.add(project);
    }

    /**
     * Unmarks a project marked by {@link #projectCreatedByHost(IProject)} whose creation failed.
     */
    public static void projectCreationFailed(IProject project) {
        CREATED.remove(project);
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        if (event.getDelta() == null)
            return;
        for (IResourceDelta delta : event.getDelta().getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.CHANGED)) {
            if (delta.getResource().getType() != IResource.PROJECT)
                continue;
            IProject project = (IProject) delta.getResource();
            boolean imported = false;
            synchronized (addedClosed) {
                if (delta.getKind() == IResourceDelta.ADDED || (delta.getFlags() & IResourceDelta.REPLACED) != 0) {
                    awaitingBuildInfo.remove(project);
                    if (CREATED.remove(project) || (delta.getFlags() & IResourceDelta.MOVED_FROM) != 0)
                        continue; // made by the host, or renamed
                    if (project.isOpen())
                        imported = true;
                    else
                        addedClosed.add(project);
                } else if ((delta.getFlags() & IResourceDelta.OPEN) != 0 && project.isOpen()) {
                    imported = addedClosed.remove(project);
                } else {
                    imported = awaitingBuildInfo.contains(project);
                }
            }
            if (imported) {
                boolean reported = notifyImported(project);
                synchronized (addedClosed) {
                    if (reported)
                        awaitingBuildInfo.remove(project);
                    else
                        awaitingBuildInfo.add(project);
                }
            }
        }
    }

    /** @return whether the project holds build info, so that it was reported */
    private boolean notifyImported(IProject project) {
        ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
        if (description == null)
            return false;
        for (AProjectStateAdapter listener : getListeners()) {
            try {
                listener.onProjectImported(description);
            } catch (CoreException x) {
                Platform.getLog(ProjectStateNotifier.class).log(x.getStatus());
            } catch (RuntimeException x) {
                Platform.getLog(ProjectStateNotifier.class).log(new Status(IStatus.ERROR, "com.ti.common.stubs", //$NON-NLS-1$
                        "Project-state listener " + listener.getClass().getName() + " failed", x)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return true;
    }

    private synchronized List<AProjectStateAdapter> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<AProjectStateAdapter>();
            for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
                try {
                    listeners.add((AProjectStateAdapter) element.createExecutableExtension("class")); //$NON-NLS-1$
                } catch (CoreException | ClassCastException x) {
                    Platform.getLog(ProjectStateNotifier.class).log(new Status(IStatus.ERROR, "com.ti.common.stubs", //$NON-NLS-1$
                            "Cannot create project-state listener " + element.getAttribute("class"), x)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        return listeners;
    }
}
