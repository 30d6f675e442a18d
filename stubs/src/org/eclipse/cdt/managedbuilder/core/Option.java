/* Stand-in part of CDT's managed builder (not available): an option instance of a tool. */
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option of one tool instance; the value is the definition's default until one is set.
 */
final class Option implements IOption {
    final ToolDefinitions.OptionDefinition definition;
    final Tool tool;
    /** The value set (String, Boolean or String[]), or null when unset. */
    Object value;

    Option(ToolDefinitions.OptionDefinition definition, Tool tool) {
        this.definition = definition;
        this.tool = tool;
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
    public int getValueType() {
        return definition.valueType;
    }

    private Object rawValue() {
        return value != null ? value : definition.defaultValue;
    }

    @Override
    public Object getValue() {
        Object v = rawValue();
        return v instanceof String[] ? ((String[]) v).clone() : v;
    }

    @Override
    public String getStringValue() {
        Object v = rawValue();
        return v instanceof String ? (String) v : null;
    }

    @Override
    public boolean getBooleanValue() {
        Object v = rawValue();
        return v instanceof Boolean && ((Boolean) v).booleanValue();
    }

    @Override
    public String[] getStringListValue() {
        Object v = rawValue();
        return v instanceof String[] ? ((String[]) v).clone() : null;
    }

    /**
     * @throws BuildException if the value does not fit the option's value type
     */
    void set(Object newValue) throws BuildException {
        boolean fits;
        switch (definition.valueType) {
        case BOOLEAN:
            fits = newValue instanceof Boolean;
            break;
        case STRING_LIST:
            fits = newValue instanceof String[];
            break;
        default:
            fits = newValue instanceof String;
        }
        if (!fits)
            throw new BuildException("Value " + newValue + " does not fit option " + definition.id); //$NON-NLS-1$ //$NON-NLS-2$
        value = newValue instanceof String[] ? ((String[]) newValue).clone() : newValue;
    }

    @Override
    public String toString() {
        return definition.id;
    }
}
