/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.ITool (CDT's managed builder is not
 * available). Tools are defined at the extension point com.ti.common.stubs.buildDefinitions; every
 * configuration holds one instance of every defined tool. */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool of a build configuration, holding the option values of that configuration.
 */
public interface ITool extends IHoldsOptions {
    /** @return the tool id (equal to the id of its definition) */
    String getId();

    /** @return the display name */
    String getName();

    /** @return the id of the tool definition */
    String getBaseId();

    /** @return the configuration that holds this tool */
    IConfiguration getParent();
}
