/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.IConfiguration (CDT's managed builder is
 * not available): a build configuration of a managed project, with its tools and their option
 * values, plus a small string property store and the build exclusions that the stand-in framework
 * keeps with the configuration. All of it is saved in the project's build info. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

/**
 * A build configuration.
 */
public interface IConfiguration {
    /** @return the id, unique in the managed project */
    String getId();

    /** @return the display name */
    String getName();

    /** Sets the display name. */
    void setName(String name);

    /** @return the configuration this one was cloned from, or null */
    IConfiguration getParent();

    /** @return the managed project that holds this configuration */
    IManagedProject getManagedProject();

    /** @return one tool per tool definition */
    ITool[] getTools();

    /** @return the tools whose definition id is this id */
    ITool[] getToolsBySuperClassId(String id);

    /** @return the value stored under the key, or null (stand-in storage of the host framework) */
    String getProperty(String key);

    /** Stores the value under the key; null removes it. */
    void setProperty(String key, String value);

    /**
     * @param path project-relative path
     * @return whether the resource or one of its parent folders is excluded from the build
     */
    boolean isExcluded(IPath path);

    /**
     * @param path project-relative path
     * @return whether the exclusion state of exactly this path changed
     */
    boolean setExcluded(IPath path, boolean excluded);
}
