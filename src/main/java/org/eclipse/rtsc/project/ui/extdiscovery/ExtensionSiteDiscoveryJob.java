/*
 * Runs discovery in the background and, when any sites are found, hands the map to the prompt job,
 * which has already been given the caller's mode.
 */
package org.eclipse.rtsc.project.ui.extdiscovery;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSite;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;

/**
 * A job to perform auto-discovery of RTSC extension product sites.
 */
public class ExtensionSiteDiscoveryJob extends Job {

    /**
     * Construct the discovery job.
     */
    public ExtensionSiteDiscoveryJob() {
        super(RTSCProjectUIMessages.extensionSiteDiscoveryJob_name);
    }

    /**
     * Discovery entry point.
     * 
     * @param inNonIntrusiveMode
     *            True if we're in non-intrusive mode, false otherwise.
     */
    public void schedule(boolean inNonIntrusiveMode) {
        // The mode is passed on every call, even when no new run starts, so the prompt job always
        // holds the mode of the latest request.
        PromptExtensionSitesJob.INSTANCE.setMode(inNonIntrusiveMode);
        if (PromptExtensionSitesJob.INSTANCE.getState() == Job.NONE) {
            // This is the inherited no-argument Job.schedule(), not a recursive call. It only
            // happens while the prompt job is in the NONE state, that is, neither waiting,
            // sleeping nor running.
            schedule();
        }
    }

/*
 * (non-Javadoc)
 * 
 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
 */
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            Map<File, ExtensionSite> extensionSites = ExtensionSiteDiscoveryManager.INSTANCE.discoverExtensionSites_ready(monitor);
            if (!extensionSites.isEmpty()) {
                PromptExtensionSitesJob.INSTANCE.schedule(extensionSites);
            }
        } catch (CoreException cx) {
            // A discovery failure becomes this job's result status for the job framework to
            // report, and no prompt is scheduled.
            return cx.getStatus();
        }
        return Status.OK_STATUS;
    }
}
