/*
 * Command handler that opens a project's configuration script file, adding the Grace product to
 * the project first when needed. setEnabled runs each time the handler is evaluated against the
 * current selection and caches its findings in four fields; execute reads only that cache, so it
 * relies on setEnabled having run for the same selection. A project that already references Grace
 * gets its file opened directly. Otherwise, if a Grace template group matched and a template was
 * recorded, the user is asked to confirm. enableGrace then runs a project modification command
 * under a progress dialog, and openCfgFile searches the project tree and opens the first matching
 * file. Failures are reported in error dialogs.
 */
package org.eclipse.rtsc.project.ui.actions;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.services.AProjectModificationService;
import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.internal.services.ProjectServiceFactory;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.builddefinitions.xdc.services.XDCProjectModificationCommandExtension;
import org.eclipse.rtsc.project.core.templates.RTSCProjectTemplateReference;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Action used to open the Grace configuration file of an RTSC project.
 * <p>
 * If the project is not yet Grace enabled but a Grace template applies to it, Grace is enabled in the project
 * (after the user confirms) before the configuration file is opened.
 * </p>
 *
 */
@SuppressWarnings("restriction")
public class ConfigurePeripheralsAction extends AbstractHandler
{
    /**
     * Used in two ways: to look up the product in the active build configuration, and, once
     * resolved, to match the product type of template groups.
     */
    private static final String GRACE_PRODUCT_TYPE_ID = "com.ti.sdo.grace";

    /**
     * These four fields are the cached result of the last setEnabled call; execute acts on them
     * without checking the selection again.
     */
    private boolean isGraceEnabled;
    private boolean isGraceApplicable;
    private IProject project;
    /**
     * Written by the template visitor in setEnabled. Each template reference it is given replaces
     * the previous one, so the last one visited is kept.
     */
    private RTSCProjectTemplateReference graceTemplate;

    /**
     * Constructor
     */
    public ConfigurePeripheralsAction()
    {
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        // A null project means setEnabled found no eligible project, so there is nothing to open
        // or enable.
        if (project == null)
            return null;

        // The project already has Grace, so the file is opened without changing the project.
        if (isGraceEnabled)
        {
            openCfgFile(project);
        }
        else if (isGraceApplicable && graceTemplate != null && confirmNatureChange(project))
        {
            // Enabling runs before the file search. enableGrace gives no result back, so
            // openCfgFile still runs after a failure and returns quietly if it finds no file.
            enableGrace(project, graceTemplate);
            openCfgFile(project);
        }

        return null;
    }

    @Override
    public void setEnabled(Object evaluationContext)
    {
        // A context of another type returns here before the fields are reset and before
        // setBaseEnabled is called, so the earlier state and enablement stay as they were.
        if (!(evaluationContext instanceof IEvaluationContext))
            return;
        IEvaluationContext context = (IEvaluationContext) evaluationContext;
        Object selection = context.getVariable("selection");

        // Everything is reset before the checks. Each early return below then leaves project null,
        // and the finally block disables the handler.
        isGraceEnabled = false;
        isGraceApplicable = false;
        project = null;
        graceTemplate = null;

        try
        {
            // Make sure a project is selected ...
            if (!(selection instanceof IStructuredSelection))
                return;

            IStructuredSelection ss = (IStructuredSelection) selection;
            if (ss.isEmpty())
                return;

            Object o = ss.getFirstElement();
            if (!(o instanceof IAdaptable))
                return;

            // The project is reached through the adapter, so any adaptable element in the
            // selection, not only an IProject, can supply one.
            IProject p = ((IAdaptable) o).getAdapter(IProject.class);
            if (p == null || !p.isAccessible())
                return;
            // Projects that the IDE services do not handle are left out, and the handler stays
            // disabled for them.
            if (!CommonCorePlugin.getDefault().getIDEServices().handlesProject(p))
                return;

            IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(p);
            if (configuration == null)
                return;

            // First see if this project is already Grace enabled
            ProductReference graceProduct = XDCManagedBuildCoreUtils.getProduct(GRACE_PRODUCT_TYPE_ID, configuration);
            // A non-null product reference in the active configuration means the project already
            // uses Grace, and the template search is skipped.
            if (graceProduct != null)
                isGraceEnabled = true;

            // If the project is not Grace enabled, see if there is a Grace template ...
            if (!isGraceEnabled)
            {
                // The project attributes are built from the active configuration, so the template
                // collection is asked only for templates that fit this project.
                ProjectAttributes projectContext = ProjectAttributes.createFrom(CTIProjectCoreUtils.getActiveBuildConfiguration(p));
                ProjectTemplateCollection templates = CommonProjectCorePlugin.getDefault().getProjectTemplates(projectContext, false, true);
                // Group visits set isGraceApplicable when a Grace group is seen; template visits
                // record graceTemplate. Both write to the outer instance's fields.
                templates.accept(new ProjectTemplateCollection.IProjectTemplateCollectionVisitor()
                {
                    @Override
                    public boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup)
                    {
                        String resolvedTypeId = ProductDiscoveryManager.INSTANCE.resolveProductTypeId(group.getProperty("productType"));
                        // Both IDs go through the same resolution, so the group's product type and
                        // the Grace ID are compared in the same form.
                        String resolvedGraceTypeId = ProductDiscoveryManager.INSTANCE.resolveProductTypeId(GRACE_PRODUCT_TYPE_ID);
                        if (resolvedGraceTypeId.equals(resolvedTypeId))
                            ConfigurePeripheralsAction.this.isGraceApplicable = true;
                        // Once a matching group has been seen, the flag stays true, so every later
                        // group visit returns true; before that it returns false.
                        return ConfigurePeripheralsAction.this.isGraceApplicable;
                    }
                    @Override
                    public boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup)
                    {
                        // The reference is wrapped as an RTSC template so that enableGrace can
                        // read its target, platform, build profile and XDC path.
                        ConfigurePeripheralsAction.this.graceTemplate = new RTSCProjectTemplateReference(template);
                        return false;
                    }
                });
            }

            // The project is kept only when Grace is present or applicable. For the applicable
            // case, execute also needs graceTemplate to be non-null.
            if (isGraceEnabled || isGraceApplicable)
                project = p;
        }
        finally
        {
            // Runs on every path, including early returns and exceptions, so the base enablement
            // always matches whether a project was kept.
            setBaseEnabled(project != null);
        }
    }


    /**
     * Enables Grace for the specified project.
     *
     * @param project          The project to enable Grace in.
     * @param graceTemplate    The Grace template to use for enabling Grace.
     */
    private static void enableGrace(IProject project, final RTSCProjectTemplateReference graceTemplate)
    {
        final IProject p = project;
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // Collects the issues from the modification run and from both exception handlers; it is
        // checked after the progress dialog closes.
        final CommonServiceCallback callback = new CommonServiceCallback();
        try
        {
            // Pop up a progress monitor dialog ...
            new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress()
            {
                // The runnable builds the modification command from the Grace template, its
                // products and an XDC extension, then runs the command with the dialog's monitor.
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    AProjectModificationService modificationService = ProjectServiceFactory.INSTANCE.getProjectModificationService();

                    IProjectModificationCommand cmd = modificationService.createCommand(p);
                    cmd.setTemplate(graceTemplate);
                    cmd.setProducts(graceTemplate.getProducts());

                    // Add the XDC build definitions
                    XDCProjectModificationCommandExtension cmdExt = new XDCProjectModificationCommandExtension(cmd);
                    // The XDC version is the highest one installed; target, platform, build
                    // profile and XDC path all come from the template.
                    cmdExt.xdcVersion = XDCToolDiscoveryManager.getHighestAvailableVersion();
                    cmdExt.target = graceTemplate.getTarget();
                    cmdExt.platform = graceTemplate.getPlatform();
                    cmdExt.buildProfile = graceTemplate.getBuildProfile();
                    cmdExt.setXDCPath(graceTemplate.getXDCPath());
                    cmd.addExtension(cmdExt);

                    // Besides the platform set on the extension, the template's raw platform is
                    // stored directly in the command's data.
                    XDCInitializerCommand.setRawRTSCPlatform(graceTemplate.getRawPlatform(), cmd.getData());

                    try
                    {
                        // A CoreException is turned into a callback issue instead of being thrown,
                        // so the dialog closes normally and the issue is shown afterwards.
                        modificationService.run(cmd, callback, monitor);
                    }
                    catch (CoreException cx)
                    {
                        callback.handleError(cx.getLocalizedMessage(), -1, cx);
                    }
                }
            });
        }
        catch (InvocationTargetException itx)
        {
            // Any other failure from the runnable arrives wrapped; its cause is added to the
            // callback so that it appears in the same summary.
            Throwable t = itx.getCause();
            callback.handleError(t.getLocalizedMessage(), -1, t);
        }
        catch (InterruptedException ix) { return; }

        // The error dialog opens only when issues were recorded, and it shows them all together in
        // one multi-status.
        if (!callback.issues.isEmpty())
        {
            IStatus status = callback.getMultiStatus();
            ErrorDialog.openError(shell, CommonProjectUIMessages.summaryDialog_title, CommonProjectUIMessages.summaryDialog_msg_projectModification, status);
        }
    }


    /**
     * Opens the project's Grace configuration file if found.
     *
     * @param project    The project to open the Grace configuration file for.
     */
    private static void openCfgFile(IProject project)
    {
        // The shell is taken here so that the catch block can use it as the parent of the error
        // dialog.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // A one-element array lets the anonymous visitor pass the file it found back to this
        // method.
        final IFile[] cfgFile = new IFile[1];
        try
        {
            // Find the first configuration script file in the project
            project.accept(new IResourceVisitor()
            {
                // Files have no children, so they always return false. Folders are only entered
                // while nothing has been found. Siblings in the same folder are still visited
                // after a match, but the first matching file is kept.
                public boolean visit(IResource r) throws CoreException
                {
                    if (r.getType() == IResource.FILE)
                    {
                        // The match tests only the file name against the content type; the file
                        // contents are not read.
                        if (cfgFile[0] == null && CommonCorePlugin.isFileOfContentType(r.getName(), "org.eclipse.rtsc.xdctools.managedbuild.core.configuroScriptFile"))
                            cfgFile[0] = (IFile) r;
                        return false;
                    }
                    return cfgFile[0] == null;
                }
            });

            // When the project has no configuration script file, the method returns without
            // telling the user.
            if (cfgFile[0] == null)
                return;

            // The file opens in the editor registered for it on the active workbench page.
            IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), cfgFile[0]);
        }
        catch (Exception x)
        {
            // A CoreException keeps its own status. Any other exception is wrapped in an ERROR
            // status with code 0 and the exception's message.
            IStatus status = null;
            if (x instanceof CoreException)
                status = ((CoreException)x).getStatus();
            else
                status = RTSCProjectUIPlugin.createStatus(IStatus.ERROR, 0, x.getMessage(), x);
            ErrorDialog.openError(shell, CommonProjectUIMessages.summaryDialog_title, CommonProjectUIMessages.summaryDialog_msg_general, status);
        }
    }
    

    /**
     * Requests permission from the user to perform the nature change operation.
     *
     * @param project    The project to be used in request dialog
     * 
     * @return 'true' if permission is granted, otherwise 'false'.
     */
    private static boolean confirmNatureChange(IProject project)
    {
        // Confirm the operation.
        return MessageDialog.openQuestion(
                Display.getCurrent().getActiveShell(),
                RTSCProjectUIMessages.configurePeripheralsAction_confirmTitle,
                MessageFormat.format(RTSCProjectUIMessages.configurePeripheralsAction_confirmMessage, project.getName()));
    }
    
}
