/*
 * Opens the upgrade dialog for the projects picked in the current selection. setEnabled reads the
 * evaluation context's "selection" variable and accepts it only when every element passes the
 * checks. In that case it stores the projects in the projects field, and the finally block enables
 * the handler exactly when that field is non-null. execute passes the stored set to the dialog, so
 * it depends on setEnabled having run with an accepted selection first.
 */
package org.eclipse.rtsc.project.ui.actions;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This action is responsible for invoking migration of RTSC configurations.
 */
@SuppressWarnings("nls")
public class UpgradeRTSCProductVersionAction extends AbstractHandler {

    // --------------------------------------------------------------------

    private Set<IManagedProject> projects;

    // --------------------------------------------------------------------

    public Object execute(ExecutionEvent event) throws ExecutionException {
        (new UpgradeRTSCProductVersionDialog(projects, HandlerUtil.getActiveShell(event))).open();
        return null;
    }

    // Enabled only when every selected element is an accessible RTSC project with a known XDCtools version
    public void setEnabled(Object context) {
        // This return happens before the try, so the finally block does not run: projects and the
        // enabled state stay as they were.
        if (!(context instanceof IEvaluationContext)) return;

        Object selection = ((IEvaluationContext) context).getVariable("selection");

        // Cleared before any check, so each early return below leaves projects null and the
        // finally block disables the handler.
        projects = null;
        try {

            if (!(selection instanceof IStructuredSelection)) {
                return;
            }

            Set<IManagedProject> selectedProjects = new LinkedHashSet<IManagedProject>();
            // One failing element rejects the whole selection, even if earlier elements passed.
            // The LinkedHashSet keeps selection order and stores once any managed project reached
            // from more than one element.
            for (Iterator<Object> i = ((IStructuredSelection) selection).iterator(); i.hasNext();) {
                Object o = i.next();

                if (!(o instanceof IAdaptable)) {
                    return;
                }

                IProject p = ((IAdaptable) o).getAdapter(IProject.class);
                
                if (p == null || !p.isAccessible()) {
                    return;
                }

                if (!XDCManagedBuildCoreUtils.isRTSCProject(p)) {
                    return;
                }

                IManagedProject mP = CTIProjectCoreUtils.getManagedProject(p);
                if (mP == null) {
                    return;
                }
                
                Version xdcToolVersion = XDCManagedBuildCoreUtils.getXDCToolVersion(p);
                if (xdcToolVersion == null) {
                    return;
                }

                selectedProjects.add(mP);
            }

            // An empty selection gives an empty set, which leaves projects null and the handler
            // disabled.
            if (!selectedProjects.isEmpty()) {
                this.projects = selectedProjects;
            }

        } finally {
        	// Runs on every return inside the try, including the early ones in the loop.
        	setBaseEnabled(this.projects != null);
        }
    }

}
