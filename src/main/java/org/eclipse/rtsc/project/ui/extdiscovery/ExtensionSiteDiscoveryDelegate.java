/*
 * Starts extension-site discovery once per session from a background startup job and lets other
 * code ask for more discovery runs. initialize() decides, under the instance lock, whether to run
 * at all. If so, it schedules a job that first removes deleted extension sites and then, if the
 * auto-discovery preference allows, hands off to the shared ExtensionSiteDiscoveryJob through
 * scheduleDiscovery. When cleanup reports that a restart is needed, the prompt is posted to the UI
 * thread. dispose() cancels only the shared discovery job, not the startup job.
 */
package org.eclipse.rtsc.project.ui.extdiscovery;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.ui.IStartupParticipant;
import com.ti.common.ui.util.CommonUIUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.project.core.extdiscovery.IExtensionSiteDiscoveryDelegate;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * An implementation of {@link IExtensionSiteDiscoveryDelegate}.
 */
public class ExtensionSiteDiscoveryDelegate implements IExtensionSiteDiscoveryDelegate {

    /** The extension site discovery job. */
    private final ExtensionSiteDiscoveryJob discoveryJob = new ExtensionSiteDiscoveryJob();

    /** Records whether the delegate has been initialized. */
    private boolean isInitialized;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.rtsc.project.core.extdiscovery.IExtensionSiteDiscoveryDelegate#initialize()
     */
    public synchronized void initialize() {
        if (isInitialized) {
            // Already initialized, bail
            return;
        }
        // The flag is set before any of the checks below. A call that returns early because
        // discovery is suppressed or unavailable still counts, so later calls never retry.
        isInitialized = true;

        // Auto discovery suppressed by system property
        if (Boolean.parseBoolean(System.getProperty("rtsc.suppressProductAutoDiscovery"))) {
            return;
        }

        // In headless or test mode nothing is scheduled at all, not even the cleanup of deleted
        // sites.
        if (!CommonCorePlugin.inHeadlessMode() && !CommonCorePlugin.inTestMode()) {
            if (Platform.inDevelopmentMode()) {
                // Running in development mode, skip auto discovery
                return;
            }
            if (!PlatformUI.isWorkbenchRunning()) {
                // Workbench not available
                return;
            }

            Job j = new Job(RTSCProjectUIMessages.extensionSiteDiscoveryJob_name) {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    cleanUpDeletedExtensionSites(monitor);
                    if (RTSCProjectUIPreferences.isAutodiscoveryEnabled()) {
                        scheduleDiscovery(true);
                    }
                    return Status.OK_STATUS;
                }
            };
            // The APP_CENTER scheduling rule makes this job wait while any job with a conflicting
            // rule is running.
            j.setRule(IStartupParticipant.StartupGroup.APP_CENTER);
            j.schedule();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.rtsc.project.core.extdiscovery.IExtensionSiteDiscoveryDelegate#dispose()
     */
    public synchronized void dispose() {
        discoveryJob.cancel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.rtsc.project.core.extdiscovery.IExtensionSiteDiscoveryDelegate#scheduleDiscovery(boolean)
     */
    public Job scheduleDiscovery(boolean inNonIntrusiveMode) {
        if (!PlatformUI.isWorkbenchRunning()) {
            // With no workbench there is no discovery, and callers get null and must check for it.
            return null;
        }
        // The same job instance is reused for every request, so repeated requests reschedule one
        // job instead of stacking copies.
        discoveryJob.schedule(inNonIntrusiveMode);
        return discoveryJob;
    }

    /**
     * Clean up extension sites that were deleted, and request a restart if needed.
     * 
     * @param monitor
     *            The progress monitor.
     */
    private void cleanUpDeletedExtensionSites(IProgressMonitor monitor) {
        try {
            boolean doRestart = ExtensionSiteDiscoveryManager.INSTANCE.cleanUpDeletedExtensionSites(monitor, null);
            if (doRestart) {
                // The restart prompt has to run on the UI thread, so it is posted as a
                // WorkbenchJob instead of being shown from this background job.
                new WorkbenchJob("") {
                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {
                        String msg = RTSCProjectUIMessages.extensionSiteDiscoveryDelegate_msg_restartRecommended;
                        CommonUIUtil.requestRestart(null, msg, true);
                        return Status.OK_STATUS;
                    }
                }.schedule();
            }
        } catch (CoreException cx) {
            // A cleanup failure is only logged, and the startup job still goes on to discovery.
            RTSCManagedBuildCorePlugin.log(cx);
        }
    }
}
