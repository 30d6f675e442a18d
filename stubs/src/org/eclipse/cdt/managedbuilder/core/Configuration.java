/* Stand-in part of CDT's managed builder (not available): a build configuration. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * A configuration: one tool per tool definition, string properties and excluded paths.
 */
final class Configuration implements IConfiguration {
    final String id;
    String name;
    IConfiguration parent;
    final ManagedProject managedProject;
    final Map<String, Tool> tools = new LinkedHashMap<String, Tool>();
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    /** Portable project-relative paths. */
    final Set<String> excluded = new LinkedHashSet<String>();

    Configuration(ManagedProject managedProject, String id, String name, IConfiguration parent) {
        this.managedProject = managedProject;
        this.id = id;
        this.name = name;
        this.parent = parent;
        for (ToolDefinitions.ToolDefinition definition : ToolDefinitions.get()) {
            tools.put(definition.id, new Tool(definition, this));
        }
    }

    /**
     * Copies option values from the source (same tool and option ids); with {@code all} also the
     * properties and the exclusions.
     */
    void copyFrom(Configuration source, boolean all) {
        for (Tool tool : tools.values()) {
            Tool sourceTool = source.tools.get(tool.getId());
            for (Option option : tool.options.values()) {
                Option sourceOption = sourceTool != null ? sourceTool.options.get(option.getId()) : null;
                Object value = sourceOption != null ? sourceOption.value : null;
                option.value = value instanceof String[] ? ((String[]) value).clone() : value;
            }
        }
        if (all) {
            properties.clear();
            properties.putAll(source.properties);
            excluded.clear();
            excluded.addAll(source.excluded);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public IConfiguration getParent() {
        return parent;
    }

    @Override
    public IManagedProject getManagedProject() {
        return managedProject;
    }

    @Override
    public ITool[] getTools() {
        return tools.values().toArray(new ITool[tools.size()]);
    }

    @Override
    public ITool[] getToolsBySuperClassId(String id) {
        List<ITool> result = new ArrayList<ITool>();
        for (Tool tool : tools.values()) {
            // Each tool is matched on its one base id, while CDT's configuration walks each tool's
            // whole superclass chain, so a tool derived from the id in several steps is found by
            // CDT but not here.
            if (tool.getBaseId().equals(id))
                result.add(tool);
        }
        return result.toArray(new ITool[result.size()]);
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, String value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    @Override
    public boolean isExcluded(IPath path) {
        for (IPath p = path.makeRelative(); p.segmentCount() > 0; p = p.removeLastSegments(1)) {
            if (excluded.contains(p.toPortableString()))
                return true;
        }
        return false;
    }

    @Override
    public boolean setExcluded(IPath path, boolean exclude) {
        String key = path.makeRelative().toPortableString();
        return exclude ? excluded.add(key) : excluded.remove(key);
    }

    @Override
    public String toString() {
        return name + " [" + id + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
