/*
 * Stand-in for the host IDE's new-project wizard. Its one page (ProjectTemplatesPage) takes the
 * project name, the device and the template. Finish puts the template and the device into a
 * project-modification command, lets every templates-page contribution add its input to it, and
 * runs it through the project-modification service, which creates the project.
 */
package com.ti.common.project.ui.internal.wizards;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.services.AProjectModificationService;
import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.internal.services.ProjectServiceFactory;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewProjectWizard extends Wizard implements INewWizard {

    private ProjectTemplatesPage page;

    public NewProjectWizard() {
        setWindowTitle("New Project"); //$NON-NLS-1$
        setNeedsProgressMonitor(true);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // nothing to take from the selection
    }

    @Override
    public void addPages() {
        this.page = new ProjectTemplatesPage();
        addPage(this.page);
    }

    public ProjectTemplatesPage getTemplatesPage() {
        return this.page;
    }

    /**
     * Builds the command on the UI thread (the contributions read their controls), then runs it
     * with a progress monitor. Problems are collected by the callback and shown in one dialog.
     */
    @Override
    public boolean performFinish() {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(this.page.getProjectName());
        AProjectModificationService service = ProjectServiceFactory.INSTANCE.getProjectModificationService();
        IProjectModificationCommand cmd = service.createCommand(project);
        cmd.setTemplate(this.page.getSelectedTemplate());
        cmd.getData().put(ProjectAttributes.DEVICE_ID, this.page.getDeviceId());
        for (IProjectTemplatesPageContribution contribution : this.page.getContributions()) {
            contribution.captureUserInput(cmd);
        }

        CommonServiceCallback callback = new CommonServiceCallback();
        try {
            getContainer().run(true, false, monitor -> {
                try {
                    service.run(cmd, callback, monitor);
                } catch (CoreException e) {
                    callback.handleError(e.getLocalizedMessage(), -1, new Object[] { e });
                }
            });
        } catch (InvocationTargetException e) {
            callback.handleError(e.getCause().getLocalizedMessage(), -1, new Object[] { e.getCause() });
        } catch (InterruptedException e) {
            return false;
        }

        if (!callback.issues.isEmpty()) {
            ErrorDialog.openError(getShell(), CommonProjectUIMessages.summaryDialog_title,
                    CommonProjectUIMessages.summaryDialog_msg_projectModification, callback.getMultiStatus());
        }
        return project.exists();
    }
}
