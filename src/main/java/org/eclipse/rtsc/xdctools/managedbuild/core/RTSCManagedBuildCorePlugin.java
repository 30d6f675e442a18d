package org.eclipse.rtsc.xdctools.managedbuild.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Entry point of the RTSC managed-build core: gives the shared {@link RTSCServer} and logs to the
 * log of the bundle that holds these classes.
 * <p>
 * This is not a bundle activator (the bundle's activator is the UI plug-in class). Implemented as
 * singleton.
 */
public final class RTSCManagedBuildCorePlugin {

    /** Symbolic name of the bundle that holds the RTSC core classes, used in statuses. */
    public static final String PLUGIN_ID = "org.eclipse.rtsc.xdctools.managedbuild.ui"; //$NON-NLS-1$

    private static final RTSCManagedBuildCorePlugin INSTANCE = new RTSCManagedBuildCorePlugin();

    private final RTSCServer rtscServer = new RTSCServer();

    /**
     * Returns the singleton.
     */
    public static RTSCManagedBuildCorePlugin getDefault() {
        return INSTANCE;
    }

    /**
     * Returns the server that answers questions about targets, platforms and build profiles.
     */
    public RTSCServer getRTSCServer() {
        return this.rtscServer;
    }

    /**
     * Logs the status; a null or OK status is not logged.
     */
    public static void log(IStatus status) {
        if (status == null || status.isOK())
            return;
        Bundle bundle = FrameworkUtil.getBundle(RTSCManagedBuildCorePlugin.class);
        if (bundle == null) {
            // not running in a framework
            System.err.println(status);
            if (status.getException() != null)
                status.getException().printStackTrace();
            return;
        }
        Platform.getLog(bundle).log(status);
    }

    /**
     * Logs the throwable as an error; a {@link CoreException} is logged with its own status.
     */
    public static void log(Throwable exception) {
        if (exception instanceof CoreException) {
            IStatus status = ((CoreException) exception).getStatus();
            String plugin = status.getPlugin() != null && !status.getPlugin().isEmpty() ? status.getPlugin() : PLUGIN_ID;
            int severity = status.isOK() ? IStatus.ERROR : status.getSeverity();
            log(new Status(severity, plugin, status.getCode(), status.getMessage(), exception));
        }
        else {
            log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(exception.getMessage()), exception));
        }
    }

    private RTSCManagedBuildCorePlugin() {
    }
}
