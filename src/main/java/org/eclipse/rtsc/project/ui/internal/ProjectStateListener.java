/*
 * Checks a newly imported project for RTSC products that the active build configuration references
 * but cannot resolve to a known product. Each unresolved reference becomes a warning in one shared
 * MultiStatus, which starts at OK. If any warning was added, one error dialog listing all of them
 * is scheduled on the workbench display.
 */
package org.eclipse.rtsc.project.ui.internal;

import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductReference;
import org.eclipse.ui.PlatformUI;

/**
 * Receives project-import events through the adapter base class and overrides only the import
 * callback.
 */
public class ProjectStateListener extends AProjectStateAdapter {
    @Override
    public void onProjectImported(final ICProjectDescription project) throws CoreException {
        // project has been imported, perform additional sanity checks

        final MultiStatus mainStatus = new MultiStatus("org.eclipse.rtsc.xdctools.managedbuild.ui",
                IStatus.OK, CommonProjectCoreMessages.reason_seeDetailsBelow, null);

        // ensure that any XDCtools-specific information is recognized
        final Set<RTSCProductReference> products = XDCManagedBuildCoreUtils.getRTSCProducts(CTIProjectCoreUtils.getActiveBuildConfiguration(project.getProject()));
        // An empty product set adds nothing, so mainStatus stays OK and no dialog is shown.
        for (final RTSCProductReference product : products) {
            final RTSCProductDescriptor descriptor = product.getProduct();
            // A null descriptor means the reference's type id did not resolve to a known product,
            // so that reference is reported.
            if (descriptor == null) {
                // The unresolved type id fills the first placeholder and the project name the
                // second.
                final String message = MessageFormat.format(RTSCProjectUIMessages.unrecognizedProductMessage_msg,
                        product.getTypeId(), project.getName());
                // Adding a WARNING child raises mainStatus's severity above OK, which is what
                // later triggers the dialog.
                final IStatus status = new Status(IStatus.WARNING, "org.eclipse.rtsc.xdctools.managedbuild.ui", message);
                mainStatus.add(status);
            }
        }

        // bring up the dialog window
        if (mainStatus.getSeverity() != IStatus.OK) {
            // asyncExec queues the dialog on the display thread without blocking this callback.
            // mainStatus is final so the anonymous Runnable can capture it.
            PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
                @Override
                public void run() {
                    ErrorDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                            CommonProjectUIMessages.summaryDialog_title,
                            CommonProjectUIMessages.summaryDialog_msg_projectImport,
                            mainStatus);
                }
            });
        }
    }
}
