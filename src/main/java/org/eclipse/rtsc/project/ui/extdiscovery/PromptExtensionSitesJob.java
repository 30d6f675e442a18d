/*
 * Collects extension sites reported from elsewhere and hands them in one batch to
 * InstallExtensionSitesWizard.openIfNecessary on the UI thread. Callers add sites through
 * schedule(Map). The job is scheduled only when the pending map was empty, so sites added before
 * it runs join the batch already waiting. In non-intrusive mode the job postpones itself by one
 * second while any visible modal shell is open.
 */
package org.eclipse.rtsc.project.ui.extdiscovery;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSite;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.WorkbenchJob;

public class PromptExtensionSitesJob extends WorkbenchJob {
    /**
     * The single shared instance; the constructor is private, so all callers feed the same pending
     * map.
     */
    public static final PromptExtensionSitesJob INSTANCE = new PromptExtensionSitesJob();

    /**
     * Pending sites keyed by file, kept in insertion order and synchronized, because schedule may
     * run on other threads while runInUIThread drains the map.
     */
    private final Map<File, ExtensionSite> sites = Collections.synchronizedMap(new LinkedHashMap<File, ExtensionSite>());
    private boolean inNonIntrusiveMode = true;

    private PromptExtensionSitesJob() {
        super(RTSCProjectUIMessages.promptExtensionSitesJob_name);
        setSystem(true);
    }

    public void schedule(Map<File, ExtensionSite> sites) {
        boolean schedule;
        // The emptiness test and putAll share one lock, so only the caller that finds the map
        // empty schedules a run; an empty argument on an empty map still schedules one.
        synchronized (this.sites) {
            schedule = this.sites.isEmpty();
            this.sites.putAll(sites);
        }
        if (schedule) {
            schedule();
        }
    }

    public void setMode(boolean inNonIntrusiveMode) {
        // The mode can only move from true to false here: setMode(false) then setMode(true) leaves
        // it false until runInUIThread resets it after the wizard call.
        if (this.inNonIntrusiveMode) {
            this.inNonIntrusiveMode = inNonIntrusiveMode;
        }
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
        if (inNonIntrusiveMode && hasModalShells(getDisplay())) {
            // Returning without draining keeps the batch pending for the retry.
            schedule(1000L);
            return Status.OK_STATUS;
        }

        Map<File, ExtensionSite> sites;

        // Copying and clearing under the lock means sites added while the wizard is open start a
        // new batch and schedule a new run.
        synchronized (this.sites) {
            sites = new LinkedHashMap<File, ExtensionSite>(this.sites);
            this.sites.clear();
        }

        try {
            InstallExtensionSitesWizard.openIfNecessary(sites, inNonIntrusiveMode);
        } finally {
            // Restores non-intrusive mode even if opening the wizard throws.
            inNonIntrusiveMode = true;
        }

        return Status.OK_STATUS;
    }

    /**
     * Returns true at the first visible shell that carries any modal style bit; a null display
     * yields false.
     */
    private boolean hasModalShells(Display display) {
        // mask of shell style bits that mark a shell as modal
        int modal = SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL;

        if (display != null) {
            Shell[] shells = display.getShells();
            for (Shell shell : shells) {
                if (shell.isVisible() && (shell.getStyle() & modal) != 0) {
                    return true;
                }
            }
        }

        return false;
    }
}
