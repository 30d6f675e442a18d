/* Stand-in part of CDT's managed builder (not available): resolution of ${NAME} build macros,
 * handing workspace-level names on to org.eclipse.core.variables. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * The build macro provider; see {@link IBuildMacroProvider} for the macros of each context.
 */
final class BuildMacroProvider implements IBuildMacroProvider {
    static final BuildMacroProvider INSTANCE = new BuildMacroProvider();

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^${}:]+)(?::([^${}]*))?\\}"); //$NON-NLS-1$
    private static final int MAX_DEPTH = 16;

    private BuildMacroProvider() {
    }

    @Override
    public String[] resolveStringListValue(String value, String nonexistentValue, String listDelimiter, int contextType,
            Object contextData) throws BuildMacroException {
        String resolved = resolveValue(value, nonexistentValue, listDelimiter, contextType, contextData);
        if (resolved == null)
            return null;
        if (listDelimiter == null || listDelimiter.isEmpty())
            return new String[] { resolved };
        List<String> items = new ArrayList<String>();
        int start = 0;
        for (int end; (end = resolved.indexOf(listDelimiter, start)) >= 0; start = end + listDelimiter.length()) {
            items.add(resolved.substring(start, end));
        }
        items.add(resolved.substring(start));
        return items.toArray(new String[items.size()]);
    }

    @Override
    public String resolveValue(String value, String nonexistentValue, String listDelimiter, int contextType, Object contextData)
            throws BuildMacroException {
        return value == null ? null : resolve(value, nonexistentValue, contextType, contextData, 0);
    }

    private String resolve(String value, String nonexistentValue, int contextType, Object contextData, int depth)
            throws BuildMacroException {
        if (depth > MAX_DEPTH)
            throw error("Build macro references nest too deeply in: " + value, null); //$NON-NLS-1$
        Matcher m = REFERENCE.matcher(value);
        StringBuilder result = new StringBuilder();
        int last = 0;
        while (m.find()) {
            result.append(value, last, m.start());
            String macroValue = lookUp(m.group(1), m.group(2), contextType, contextData);
            if (macroValue == null) {
                if (nonexistentValue == null)
                    throw error("Unknown build macro: " + m.group(), null); //$NON-NLS-1$
                macroValue = nonexistentValue;
            } else {
                macroValue = resolve(macroValue, nonexistentValue, contextType, contextData, depth + 1);
            }
            result.append(macroValue);
            last = m.end();
        }
        return result.append(value.substring(last)).toString();
    }

    private static String lookUp(String name, String argument, int contextType, Object contextData) throws BuildMacroException {
        IConfiguration configuration = contextType == CONTEXT_CONFIGURATION && contextData instanceof IConfiguration
                ? (IConfiguration) contextData : null;
        IProject project = null;
        if (configuration != null && configuration.getManagedProject().getOwner() instanceof IProject)
            project = (IProject) configuration.getManagedProject().getOwner();
        else if (contextType == CONTEXT_PROJECT && contextData instanceof IProject)
            project = (IProject) contextData;

        // Only these few configuration and project macros are known here; CDT's provider also
        // defines others, such as WorkspaceDirPath and BuildArtifactFileName, along with
        // environment variables, which this stub resolves only when a string variable of that name
        // exists.
        if (argument == null) {
            if (configuration != null && "ConfigName".equals(name)) //$NON-NLS-1$
                return configuration.getName();
            if (project != null) {
                if ("ProjName".equals(name) || "ProjectName".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
                    return project.getName();
                if ("ProjDirPath".equals(name) || "PROJECT_ROOT".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
                    IPath location = project.getLocation();
                    return location != null ? location.toString() : null;
                }
            }
        }

        // workspace context: the string variables of org.eclipse.core.variables
        IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
        if (argument == null) {
            IValueVariable valueVariable = variables.getValueVariable(name);
            if (valueVariable != null)
                return valueVariable.getValue();
        }
        IDynamicVariable dynamicVariable = variables.getDynamicVariable(name);
        if (dynamicVariable != null) {
            try {
                return dynamicVariable.getValue(argument);
            } catch (CoreException x) {
                throw error(x.getMessage(), x);
            }
        }
        return null;
    }

    private static BuildMacroException error(String message, Throwable cause) {
        return new BuildMacroException(new Status(IStatus.ERROR, "com.ti.common.stubs", message, cause)); //$NON-NLS-1$
    }
}
