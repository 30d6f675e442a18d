/* Stand-in part of the host IDE framework's project-modification service: its implementation. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.internal.events.ProjectStateNotifier;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * The project-modification service.
 */
final class ProjectModificationService extends AProjectModificationService {
    private static final String PLUGIN_ID = "com.ti.common.stubs"; //$NON-NLS-1$
    private static final String DEFAULT_CONFIGURATION_ID = "com.ti.common.stubs.configuration.debug"; //$NON-NLS-1$
    private static final String DEFAULT_CONFIGURATION_NAME = "Debug"; //$NON-NLS-1$

    @Override
    public IProjectModificationCommand createCommand(IProject project) {
        return new ProjectModificationCommand(project);
    }

    @Override
    public void run(final IProjectModificationCommand cmd, final CommonServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        final IProject project = cmd.getProject();
        if (project == null)
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, CommonProjectCoreMessages.projectModificationService_noProject));
        boolean creating = !project.exists();
        if (creating)
            ProjectStateNotifier.projectCreatedByHost(project);
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            workspace.run(m -> modify(cmd, callback, m), workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
        } finally {
            if (creating && !project.exists())
                ProjectStateNotifier.projectCreationFailed(project);
        }
    }

    private static void modify(IProjectModificationCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        IProject project = cmd.getProject();
        SubMonitor progress = SubMonitor.convert(monitor, NLS.bind(CommonProjectCoreMessages.projectModificationService_task, project.getName()), 4);
        if (!project.exists())
            project.create(progress.split(1));
        else
            progress.worked(1);
        if (!project.isOpen())
            project.open(progress.split(1));
        else
            progress.worked(1);

        ProjectTemplateReference template = cmd.getTemplate();
        if (template != null) {
            File templateFolder = template.getLocation().toFile();
            copyFiles(templateFolder, project, templateFolder, progress.split(1));
            CTIProjectCoreUtils.getProjectSettingsManager().setTemplateProperties(project, template.getProperties());
        } else {
            progress.worked(1);
        }

        IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
        IManagedProject managedProject = info.getManagedProject();
        if (managedProject.getConfigurations().length == 0)
            managedProject.createConfiguration(DEFAULT_CONFIGURATION_ID, DEFAULT_CONFIGURATION_NAME);

        Set<ProductReference> commandProducts = cmd.getProducts();
        Object deviceId = cmd.getData().get(ProjectAttributes.DEVICE_ID);
        for (IConfiguration configuration : managedProject.getConfigurations()) {
            if (!commandProducts.isEmpty()) {
                Set<ProductReference> products = CTIProjectCoreUtils.getProducts(configuration);
                for (ProductReference product : commandProducts) {
                    products.removeIf(p -> p.typeId.equals(product.typeId));
                }
                products.addAll(commandProducts);
                CTIProjectCoreUtils.setProducts(configuration, products);
            }
            if (deviceId instanceof String)
                configuration.setProperty(ProjectAttributes.DEVICE_ID, (String) deviceId);
            for (IProjectModificationCommandExtension extension : cmd.getExtensions()) {
                try {
                    extension.apply(cmd, configuration);
                } catch (CoreException x) {
                    callback.handleError(NLS.bind(CommonProjectCoreMessages.projectModificationService_extensionFailed,
                            new Object[] { extension.getClass().getSimpleName(), configuration.getName(), x.getLocalizedMessage() }),
                            -1, x);
                }
            }
        }
        progress.worked(1);

        if (!ManagedBuildManager.saveBuildInfo(project, true))
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot save the build info of " + project.getName())); //$NON-NLS-1$
    }

    /**
     * Copies the files of the folder (but the template's own description at the template's top)
     * into the container; files that exist stay as they are.
     */
    private static void copyFiles(File folder, IContainer container, File templateFolder, IProgressMonitor monitor)
            throws CoreException {
        File[] entries = folder.listFiles();
        if (entries == null)
            return;
        Arrays.sort(entries);
        for (File entry : entries) {
            if (entry.isDirectory()) {
                IFolder target = container.getFolder(new Path(entry.getName()));
                if (!target.exists())
                    target.create(true, true, monitor);
                copyFiles(entry, target, templateFolder, monitor);
            } else if (!(folder.equals(templateFolder) && entry.getName().equals(ProjectTemplateReference.TEMPLATE_FILE))) {
                IFile target = container.getFile(new Path(entry.getName()));
                if (target.exists())
                    continue;
                try (InputStream in = new FileInputStream(entry)) {
                    target.create(in, true, monitor);
                } catch (IOException x) {
                    throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot read " + entry, x)); //$NON-NLS-1$
                }
            }
        }
    }
}
