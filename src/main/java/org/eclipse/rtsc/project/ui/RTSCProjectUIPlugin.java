package org.eclipse.rtsc.project.ui;

import com.ti.common.ui.BaseTIUIPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The Eclipse UI plugin class for the RTSC project support.
 */
public class RTSCProjectUIPlugin extends BaseTIUIPlugin {

    /** Plugin ID. */
    public static final String PLUGIN_ID = "org.eclipse.rtsc.xdctools.managedbuild.ui"; //$NON-NLS-1$

    /** Plugin singleton. */
    private static RTSCProjectUIPlugin plugin;

    /**
     * Creates the plugin instance.
     */
    public RTSCProjectUIPlugin() {
    }

    @Override
    protected void singletonInit() {
        // The static field is set here and cleared in singletonDispose, so it is null outside that
        // window. Every static helper below reaches the instance through getDefault, so they can
        // only be called while the plugin is running.
        plugin = this;
    }

    @Override
    protected void singletonDispose() {
        // Cleared so that getDefault no longer returns a stopped instance.
        plugin = null;
    }

    /**
     * Returns the plugin singleton.
     *
     * @return Plugin singleton; will not be {@code null}.
     */
    public static RTSCProjectUIPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path.
     *
     * @param path
     *            The path. Must not be {@code null}.
     *
     * @return The image descriptor. Will not be {@code null}.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        // The path is resolved against this plugin's own ID, whatever bundle the caller belongs
        // to.
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /**
     * Creates a {@code Status} instance with the given data.
     *
     * @param severity
     *            Status severity.
     * @param code
     *            Status code.
     * @param message
     *            Status message.
     * @param exception
     *            Status exception.
     *
     * @return {@code Status} instance. Will not be {@code null}.
     */
    public static IStatus createStatus(int severity, int code, String message, Throwable exception) {
        // Delegates to the running instance, so this fails if called before singletonInit or after
        // singletonDispose.
        return getDefault().doCreateStatus(severity, code, message, exception);
    }

    /**
     * Logs the specified status with this plug-in's log.
     * <p>
     * This convenience method does nothing if the status is {@code null} or
     * {@code OK}.
     * </p>
     *
     * @param status
     *            The status to log. Can be {@code null}.
     */
    public static void log(IStatus status) {
        getDefault().doLog(status);
    }

    /**
     * Logs the given throwable as an error status with this plug-in's log.
     *
     * @param exception
     *            The throwable. Must not be {@code null}.
     */
    public static void log(Throwable exception) {
        getDefault().doLog(exception);
    }

    /**
     * Logs the given message and throwable as an error status with this
     * plug-in's log.
     *
     * @param message
     *            The message. Can be {@code null}.
     * @param exception
     *            The throwable. Can be {@code null}.
     */
    public static void log(String message, Throwable exception) {
        getDefault().doLog(message, exception);
    }
}
