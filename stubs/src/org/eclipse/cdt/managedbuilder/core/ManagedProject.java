/* Stand-in part of CDT's managed builder (not available): the configurations of a project. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;

/**
 * The configurations of one project, in creation order.
 */
final class ManagedProject implements IManagedProject {
    final ManagedBuildInfo buildInfo;
    final Map<String, Configuration> configurations = new LinkedHashMap<String, Configuration>();

    ManagedProject(ManagedBuildInfo buildInfo) {
        this.buildInfo = buildInfo;
    }

    @Override
    public synchronized IConfiguration[] getConfigurations() {
        return configurations.values().toArray(new IConfiguration[configurations.size()]);
    }

    @Override
    public synchronized IConfiguration getConfiguration(String id) {
        return configurations.get(id);
    }

    @Override
    public IResource getOwner() {
        return buildInfo.getOwner();
    }

    /**
     * Takes an id and a name and builds tools from the stub's own definitions; CDT's
     * createConfiguration instead takes a parent configuration and an id.
     */
    @Override
    public synchronized IConfiguration createConfiguration(String id, String name) {
        return add(new Configuration(this, id, name, null));
    }

    @Override
    public synchronized IConfiguration createConfigurationClone(IConfiguration source, String id) {
        Configuration clone = new Configuration(this, id, source.getName(), source);
        if (source instanceof Configuration)
            clone.copyFrom((Configuration) source, true);
        return add(clone);
    }

    private Configuration add(Configuration configuration) {
        if (configurations.containsKey(configuration.id))
            throw new IllegalArgumentException("Configuration id in use: " + configuration.id); //$NON-NLS-1$
        configurations.put(configuration.id, configuration);
        if (buildInfo.defaultConfiguration == null)
            buildInfo.defaultConfiguration = configuration;
        return configuration;
    }

    @Override
    public synchronized void removeConfiguration(String id) {
        Configuration removed = configurations.remove(id);
        if (removed != null && buildInfo.defaultConfiguration == removed) {
            buildInfo.defaultConfiguration = configurations.isEmpty() ? null : configurations.values().iterator().next();
        }
    }

    @Override
    public String toString() {
        return getOwner().getName();
    }
}
