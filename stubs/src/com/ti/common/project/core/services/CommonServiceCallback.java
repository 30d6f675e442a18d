/* Stand-in for the host IDE framework's service callback
 * (com.ti.common.project.core.services.CommonServiceCallback): collects the problems that a
 * project service reports. */
package com.ti.common.project.core.services;

import com.ti.common.project.core.internal.CommonProjectCoreMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Collects problems reported while a service runs.
 */
public class CommonServiceCallback {
    private static final String PLUGIN_ID = "com.ti.common.stubs"; //$NON-NLS-1$

    /** The problems reported so far. */
    public final List<IStatus> issues = Collections.synchronizedList(new ArrayList<IStatus>());

    public CommonServiceCallback() {
    }

    /**
     * Records an error.
     *
     * @param message the message (when null, the message of a throwable among the arguments)
     * @param code a code of the reporter, -1 for none
     * @param args details; a CoreException gives its status, another throwable becomes the
     *            error's exception
     */
    public void handleError(String message, int code, Object... args) {
        Throwable exception = null;
        for (Object arg : args != null ? args : new Object[0]) {
            if (arg instanceof Throwable) {
                exception = (Throwable) arg;
                break;
            }
        }
        if (message == null && exception != null)
            message = exception.toString();
        if (exception instanceof CoreException && ((CoreException) exception).getStatus().isMultiStatus()) {
            issues.add(((CoreException) exception).getStatus());
            return;
        }
        issues.add(new Status(IStatus.ERROR, PLUGIN_ID, code, message != null ? message : "", exception)); //$NON-NLS-1$
    }

    /**
     * @return the issues as one status (its severity is the highest of theirs)
     */
    public IStatus getMultiStatus() {
        synchronized (issues) {
            return new MultiStatus(PLUGIN_ID, 0, issues.toArray(new IStatus[issues.size()]),
                    CommonProjectCoreMessages.reason_seeDetailsBelow, null);
        }
    }
}
