/* Stand-in part of CDT's managed builder (not available): the tool definitions read from the
 * extension point com.ti.common.stubs.buildDefinitions. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Tool and option definitions:
 * {@code <tool id name><option id name valueType="string|boolean|stringList" defaultValue/></tool>}.
 * A string-list default is a comma list.
 */
final class ToolDefinitions {
    static final String EXTENSION_POINT = "com.ti.common.stubs.buildDefinitions"; //$NON-NLS-1$

    static final class ToolDefinition {
        final String id;
        final String name;
        final List<OptionDefinition> options = new ArrayList<OptionDefinition>();

        ToolDefinition(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class OptionDefinition {
        final String id;
        final String name;
        final int valueType;
        final Object defaultValue;

        OptionDefinition(String id, String name, int valueType, Object defaultValue) {
            this.id = id;
            this.name = name;
            this.valueType = valueType;
            this.defaultValue = defaultValue;
        }
    }

    private static List<ToolDefinition> definitions;

    private ToolDefinitions() {
    }

    static synchronized List<ToolDefinition> get() {
        if (definitions == null) {
            List<ToolDefinition> result = new ArrayList<ToolDefinition>();
            if (Platform.getExtensionRegistry() != null) {
                for (IConfigurationElement toolElement : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
                    if (!"tool".equals(toolElement.getName()) || toolElement.getAttribute("id") == null) //$NON-NLS-1$ //$NON-NLS-2$
                        continue;
                    ToolDefinition tool = new ToolDefinition(toolElement.getAttribute("id"), //$NON-NLS-1$
                            nonNull(toolElement.getAttribute("name"), toolElement.getAttribute("id"))); //$NON-NLS-1$ //$NON-NLS-2$
                    for (IConfigurationElement optionElement : toolElement.getChildren("option")) { //$NON-NLS-1$
                        String id = optionElement.getAttribute("id"); //$NON-NLS-1$
                        if (id == null)
                            continue;
                        int valueType = parseValueType(optionElement.getAttribute("valueType")); //$NON-NLS-1$
                        tool.options.add(new OptionDefinition(id, nonNull(optionElement.getAttribute("name"), id), //$NON-NLS-1$
                                valueType, parseDefault(valueType, optionElement.getAttribute("defaultValue")))); //$NON-NLS-1$
                    }
                    result.add(tool);
                }
            }
            definitions = Collections.unmodifiableList(result);
        }
        return definitions;
    }

    private static String nonNull(String value, String fallback) {
        return value != null ? value : fallback;
    }

    static int parseValueType(String valueType) {
        if ("boolean".equals(valueType)) //$NON-NLS-1$
            return IOption.BOOLEAN;
        if ("stringList".equals(valueType)) //$NON-NLS-1$
            return IOption.STRING_LIST;
        return IOption.STRING;
    }

    private static Object parseDefault(int valueType, String defaultValue) {
        switch (valueType) {
        case IOption.BOOLEAN:
            return Boolean.valueOf(defaultValue);
        case IOption.STRING_LIST:
            List<String> items = new ArrayList<String>();
            if (defaultValue != null) {
                // A list default is one comma-separated attribute, trimmed with blank items
                // dropped, so " a, ,b" gives [a, b]; CDT reads list values from listOptionValue
                // child elements instead.
                for (String item : defaultValue.split(",")) { //$NON-NLS-1$
                    if (!item.trim().isEmpty())
                        items.add(item.trim());
                }
            }
            return items.toArray(new String[items.size()]);
        default:
            return defaultValue != null ? defaultValue : ""; //$NON-NLS-1$
        }
    }
}
