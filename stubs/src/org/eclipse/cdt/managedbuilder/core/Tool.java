/* Stand-in part of CDT's managed builder (not available): a tool instance of a configuration. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The instance of a tool definition in one configuration.
 */
final class Tool implements ITool {
    final ToolDefinitions.ToolDefinition definition;
    final Configuration configuration;
    final Map<String, Option> options = new LinkedHashMap<String, Option>();

    Tool(ToolDefinitions.ToolDefinition definition, Configuration configuration) {
        this.definition = definition;
        this.configuration = configuration;
        for (ToolDefinitions.OptionDefinition optionDefinition : definition.options) {
            options.put(optionDefinition.id, new Option(optionDefinition, this));
        }
    }

    @Override
    public String getId() {
        return definition.id;
    }

    @Override
    public String getName() {
        return definition.name;
    }

    @Override
    public String getBaseId() {
        return definition.id;
    }

    @Override
    public IConfiguration getParent() {
        return configuration;
    }

    @Override
    public IOption[] getOptions() {
        return options.values().toArray(new IOption[options.size()]);
    }

    @Override
    public IOption getOptionById(String id) {
        return options.get(id);
    }

    /**
     * A plain id lookup, since options here carry their definition's id; CDT instead matches along
     * each option's superclass chain.
     */
    @Override
    public IOption getOptionBySuperClassId(String id) {
        return options.get(id);
    }

    @Override
    public String toString() {
        return definition.id;
    }
}
