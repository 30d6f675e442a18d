/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider (CDT's managed
 * builder is not available). Obtained from ManagedBuildManager.getBuildMacroProvider(). */
package org.eclipse.cdt.managedbuilder.macros;

/**
 * Resolves {@code ${NAME}} build macro references.
 * <p>
 * Configuration context (context data: an {@code IConfiguration}): {@code ProjName},
 * {@code ProjectName}, {@code ProjDirPath}, {@code PROJECT_ROOT} (the project's location),
 * {@code ConfigName}; then the workspace context. Project context (an {@code IProject}): the same
 * without {@code ConfigName}. Workspace context (any data): the variables of
 * {@code org.eclipse.core.variables} (value variables, e.g. repository macros that the products
 * register, and the dynamic variables of the installed plug-ins, e.g. {@code ${eclipse_home}}).
 * </p>
 */
public interface IBuildMacroProvider {
    int CONTEXT_CONFIGURATION = 3;
    int CONTEXT_PROJECT = 4;
    int CONTEXT_WORKSPACE = 5;

    /**
     * Resolves every macro reference of the value (repeatedly, for values that hold references)
     * and splits the result at the delimiter.
     *
     * @param nonexistentValue what an unknown reference resolves to; if null, an unknown reference
     *            raises a BuildMacroException
     * @param listDelimiter delimiter of the list items, or null for one item
     */
    String[] resolveStringListValue(String value, String nonexistentValue, String listDelimiter, int contextType,
            Object contextData) throws BuildMacroException;

    /**
     * Resolves every macro reference of the value.
     *
     * @see #resolveStringListValue(String, String, String, int, Object)
     */
    String resolveValue(String value, String nonexistentValue, String listDelimiter, int contextType, Object contextData)
            throws BuildMacroException;
}
