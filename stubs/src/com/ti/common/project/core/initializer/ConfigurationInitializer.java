/* Stand-in for the host IDE framework's configuration initializer, handed out by
 * CommonProjectCorePlugin.getConfigurationInitializer(...). It runs the commands registered at the
 * extension point com.ti.common.stubs.initializerCommands (<command class="..."/>). */
package com.ti.common.project.core.initializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Initializes one configuration from another one and the initializer arguments.
 */
public class ConfigurationInitializer {
    /** The extension point of the initializer commands. */
    public static final String EXTENSION_POINT = "com.ti.common.stubs.initializerCommands"; //$NON-NLS-1$

    private static List<IConfigurationInitializerCommand> commands;

    private final IConfiguration target;

    /**
     * @param target the configuration to initialize
     */
    public ConfigurationInitializer(IConfiguration target) {
        this.target = target;
    }

    /**
     * Copies the source's settings into the target, then applies every registered command with
     * the arguments.
     *
     * @param source the configuration to copy from (may be null: nothing is copied)
     * @param copyAll true to copy option values, products and the other configuration properties
     *            and build exclusions; false to copy only option values
     * @param args the initializer arguments
     * @return false if the target is unknown or a command failed (the others still run)
     */
    public boolean initializeFromExisting(IConfiguration source, boolean copyAll, Map<String, Object> args) {
        if (target == null)
            return false;
        if (source != null)
            ManagedBuildManager.copySettings(source, target, copyAll);
        boolean success = true;
        for (IConfigurationInitializerCommand command : getCommands()) {
            try {
                success = command.apply(target, args) && success;
            } catch (CoreException x) {
                Platform.getLog(ConfigurationInitializer.class).log(x.getStatus());
                success = false;
            } catch (RuntimeException x) {
                Platform.getLog(ConfigurationInitializer.class).log(new Status(IStatus.ERROR, "com.ti.common.stubs", //$NON-NLS-1$
                        "Initializer command " + command.getClass().getName() + " failed", x)); //$NON-NLS-1$ //$NON-NLS-2$
                success = false;
            }
        }
        return success;
    }

    private static synchronized List<IConfigurationInitializerCommand> getCommands() {
        if (commands == null) {
            List<IConfigurationInitializerCommand> result = new ArrayList<IConfigurationInitializerCommand>();
            for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
                try {
                    result.add((IConfigurationInitializerCommand) element.createExecutableExtension("class")); //$NON-NLS-1$
                } catch (CoreException | ClassCastException x) {
                    Platform.getLog(ConfigurationInitializer.class).log(new Status(IStatus.ERROR, "com.ti.common.stubs", //$NON-NLS-1$
                            "Cannot create initializer command " + element.getAttribute("class"), x)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            commands = Collections.unmodifiableList(result);
        }
        return commands;
    }
}
