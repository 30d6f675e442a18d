package org.eclipse.rtsc.xdctools.buildDefinitions.XDC;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of XDC projects ({@code org.eclipse.rtsc.xdctools.buildDefinitions.XDC.xdcNature}). It
 * only marks the project; it adds no builder.
 */
public class XDCNature implements IProjectNature {

    private IProject project;

    public void configure() {
    }

    public void deconfigure() {
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }
}
