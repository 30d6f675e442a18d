package org.eclipse.rtsc.xdctools.managedbuild.core;

/**
 * Constants shared by the RTSC managed-build support.
 */
public final class RTSCManagedBuildCoreConstants {

    /**
     * Output type of a project template that creates an RTSC application: an executable built
     * together with its RTSC configuration. The value is what a template states as its
     * <code>outputType</code> property.
     * <p>
     * The output types are compared by identity with
     * {@link com.ti.common.project.core.templates.ProjectTemplateReference#getOutputType()},
     * which returns interned strings; string literals are interned as well.
     */
    public static final String OUTPUT_TYPE__RTSC_APPLICATION = "rtscApplication"; //$NON-NLS-1$

    /**
     * Output type of a project template that creates an RTSC configuration project: a project that
     * builds only the RTSC configuration, for use by other projects.
     */
    public static final String OUTPUT_TYPE__RTSC_CONFIGURATION = "rtscConfiguration"; //$NON-NLS-1$

    /**
     * Output type of a project template that creates a DSP/BIOS 5 application, configured with a
     * textual configuration (.tcf) script.
     */
    public static final String OUTPUT_TYPE__BIOS5_APPLICATION = "bios5Application"; //$NON-NLS-1$

    private RTSCManagedBuildCoreConstants() {
    }
}
