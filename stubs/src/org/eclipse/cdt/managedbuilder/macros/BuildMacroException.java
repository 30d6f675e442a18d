/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.macros.BuildMacroException (CDT's managed
 * builder is not available). */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Thrown when a build macro reference cannot be resolved.
 */
public class BuildMacroException extends CoreException {
    private static final long serialVersionUID = 1L;

    public BuildMacroException(IStatus status) {
        super(status);
    }
}
