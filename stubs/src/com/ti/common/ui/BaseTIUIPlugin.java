/* Stand-in for the host IDE framework's UI plug-in base class (com.ti.common.ui.BaseTIUIPlugin).
 * It is a plain AbstractUIPlugin that hands start/stop to the subclass's singleton hooks and offers
 * the preference node and logging helpers that plug-ins built on it call.
 */
package com.ti.common.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Base class of UI plug-ins. Subclasses keep their singleton in {@link #singletonInit()} and
 * release it in {@link #singletonDispose()}.
 */
public abstract class BaseTIUIPlugin extends AbstractUIPlugin {

    /**
     * Creates the plug-in instance.
     */
    protected BaseTIUIPlugin() {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        try {
            singletonDispose();
        } finally {
            super.stop(context);
        }
    }

    /**
     * Called when the plug-in has started; the subclass records its singleton here.
     */
    protected abstract void singletonInit();

    /**
     * Called when the plug-in stops; the subclass clears its singleton here.
     */
    protected abstract void singletonDispose();

    /**
     * Returns the instance-scope preference node of this plug-in (named by its bundle's symbolic
     * name).
     *
     * @return The preference node. Will not be {@code null}.
     */
    public IEclipsePreferences getPreferences() {
        return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
    }

    /**
     * Creates a status of this plug-in.
     */
    protected IStatus doCreateStatus(int severity, int code, String message, Throwable exception) {
        return new Status(severity, getBundle().getSymbolicName(), code, message, exception);
    }

    /**
     * Logs the status with this plug-in's log; {@code null} and OK statuses are ignored.
     */
    protected void doLog(IStatus status) {
        if (status != null && !status.isOK()) {
            getLog().log(status);
        }
    }

    /**
     * Logs the throwable as an error status.
     */
    protected void doLog(Throwable exception) {
        doLog(exception.getLocalizedMessage(), exception);
    }

    /**
     * Logs the message and throwable as an error status.
     */
    protected void doLog(String message, Throwable exception) {
        doLog(doCreateStatus(IStatus.ERROR, 0, message, exception));
    }
}
