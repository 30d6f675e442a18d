/* Stand-in for CDT's managed-build exception org.eclipse.cdt.managedbuilder.core.BuildException
 * (CDT's managed builder is not available; see stubs/src/org/eclipse/cdt). */
package org.eclipse.cdt.managedbuilder.core;

/**
 * Thrown when a build setting cannot be applied, e.g. a value of the wrong type for an option.
 */
public class BuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuildException(String message) {
        super(message);
    }
}
