/*
 * Decides whether to show the discovered sites to the user, shows them on a single
 * ExtensionSitesPage, and installs the checked ones when Finish is pressed. openIfNecessary is the
 * entry point: it opens the dialog when needed, then records the discovered site files as
 * previously discovered whatever the dialog's outcome. performFinish runs the install in the
 * wizard's progress area and, if the install asks for it, posts a restart prompt to the UI thread.
 * Failures are shown either in an error dialog or on the page.
 */
package org.eclipse.rtsc.project.ui.extdiscovery;

import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSite;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * A wizard for either automatically or manually installing RTSC extension sites.
 */
public class InstallExtensionSitesWizard extends Wizard {

    // Constants
    private final Map<File, ExtensionSite> sites;
    private final boolean inNonIntrusiveMode;

    // Wizard pages
    private ExtensionSitesPage sitePage;

    /**
     * Open the wizard if necessary.
     * 
     * @param sites
     *            The map of sites to be displayed.
     * @param inNonIntrusiveMode
     *            True if we're in non-intrusive mode, false otherwise.
     */
    public static void openIfNecessary(Map<File, ExtensionSite> sites, boolean inNonIntrusiveMode) {
        Set<File> previouslyDiscoveredSites = RTSCProjectCorePreferences.getPreviouslyDiscoveredSites();
        // In intrusive mode the wizard always opens, and in non-intrusive mode it opens only when
        // some discovered file is missing from the stored set. Example: with {A, B} stored,
        // discovering {A, B, C} opens it, but discovering {A} does not.
        boolean shouldOpen = !inNonIntrusiveMode || !previouslyDiscoveredSites.containsAll(sites.keySet());
        if (shouldOpen) {
            InstallExtensionSitesWizard wizard = new InstallExtensionSitesWizard(sites, inNonIntrusiveMode);
            WizardDialog d = new WizardDialog(CommonUIUtil.getActiveShell(), wizard) {
                @Override
                protected void createButtonsForButtonBar(Composite parent) {
                    super.createButtonsForButtonBar(parent);
                    // Finish and Cancel get their own labels, which only works after the
                    // superclass has created the buttons.
                    getButton(IDialogConstants.FINISH_ID).setText(RTSCProjectUIMessages.installExtensionSitesWizard_btn_finish);
                    getButton(IDialogConstants.CANCEL_ID).setText(RTSCProjectUIMessages.installExtensionSitesWizard_btn_cancel);
                }
            };
            // open() blocks until the dialog closes, so the preference update below happens
            // afterward.
            d.open();
        }

        // Finally, update the set of previously discovered sites, if needed
        if (!previouslyDiscoveredSites.equals(sites.keySet())) {
            RTSCProjectCorePreferences.setPreviouslyDiscoveredSites(sites.keySet());
        }
    }

    /**
     * Construct the extension sites wizard.
     * 
     * @param sites
     *            The set of discovered sites.
     * @param inNonIntrusiveMode
     *            True if we're in non-intrusive mode, false otherwise.
     */
    private InstallExtensionSitesWizard(Map<File, ExtensionSite> sites, boolean inNonIntrusiveMode) {
        // The constructor is private, so instances come only from openIfNecessary.
        this.sites = sites;
        this.inNonIntrusiveMode = inNonIntrusiveMode;
        setWindowTitle(RTSCProjectUIMessages.installExtensionSitesWizard_title);
        // This gives getContainer().run in performFinish a progress monitor part to report into.
        setNeedsProgressMonitor(true);
    }

/*
 * (non-Javadoc)
 * 
 * @see org.eclipse.jface.wizard.Wizard#addPages()
 */
    @Override
    public void addPages() {
        super.addPages();
        // sitePage is kept so that performFinish can read the checked sites.
        addPage(sitePage = new ExtensionSitesPage(sites, inNonIntrusiveMode));
    }

/*
 * (non-Javadoc)
 * 
 * @see org.eclipse.jface.wizard.Wizard#performFinish()
 */
    @Override
    public boolean performFinish() {
        Set<ExtensionSite> selectedSites = sitePage.getSelectedSites();
        // Keyed by location, so selected sites that share a location collapse to the last one put.
        // The LinkedHashMap keeps the selection order.
        final Map<File, ExtensionSite> sitesToInstall = new LinkedHashMap<File, ExtensionSite>(selectedSites.size());
        for (ExtensionSite selectedSite : selectedSites) {
            sitesToInstall.put(selectedSite.location, selectedSite);
        }
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                try {
                    boolean restartNeeded = ExtensionSiteDiscoveryManager.INSTANCE.installExtensionSites(sitesToInstall, null, monitor, null);
                    if (restartNeeded) {
                        // The runnable runs in a forked thread, so the restart prompt is posted to
                        // the UI thread as a WorkbenchJob.
                        new WorkbenchJob("") { //$NON-NLS-1$
                            @Override
                            public IStatus runInUIThread(IProgressMonitor monitor) {
                                CommonUIUtil.requestRestart(getShell(), restartNeeded);
                                return Status.OK_STATUS;
                            }
                        }.schedule();
                    }
                } catch (CoreException cx) {
                    // Wrapping is required because IRunnableWithProgress.run can only throw
                    // InvocationTargetException or InterruptedException.
                    throw new InvocationTargetException(cx);
                }
            }
        };

        try {
            // The install is forked off the UI thread and can be cancelled, and returning true
            // closes the wizard.
            getContainer().run(true, true, op);
            return true;
        } catch (InvocationTargetException e) {
            // A CoreException carries a status and gets the full error dialog. Any other cause,
            // such as an unchecked exception wrapped by the runnable context, is shown as the
            // current page's error message.
            if (e.getCause() instanceof CoreException) {
                ErrorDialog.openError(
                            getShell(),
                            RTSCProjectUIMessages.extensionSiteDiscoveryManager_summaryDialog_title,
                            RTSCProjectUIMessages.extensionSiteDiscoveryManager_summaryDialog_message,
                            ((CoreException)e.getCause()).getStatus()
                            );
            }
            else {
                IWizardPage page = getContainer().getCurrentPage();
                if (page instanceof WizardPage) {
                    ((WizardPage)page).setErrorMessage(e.getCause().getLocalizedMessage());
                }
            }
            // Failures are logged in both cases. Then, as after a cancel, false is returned and
            // the wizard stays open.
            RTSCProjectUIPlugin.log(e);
        } catch (InterruptedException e) {
            // User cancelled
        }

        // Installation failed or was cancelled
        return false;
    }
}
