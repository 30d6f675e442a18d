/* Stand-in for the host IDE framework's configuration initializer command interface
 * (com.ti.common.project.core.initializer.IConfigurationInitializerCommand). Implementations are
 * registered at the extension point com.ti.common.stubs.initializerCommands. */
package com.ti.common.project.core.initializer;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;

/**
 * A step of the configuration initializer: writes its part of the initializer arguments into the
 * configuration being initialized.
 */
public interface IConfigurationInitializerCommand {
    /**
     * @param target the configuration being initialized
     * @param args the initializer arguments (the same map for every command)
     * @return false if the command failed
     */
    boolean apply(IConfiguration target, Map<String, Object> args) throws CoreException;
}
