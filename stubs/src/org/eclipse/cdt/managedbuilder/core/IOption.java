/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.IOption (CDT's managed builder is not
 * available). Options are defined inside the tool definitions of the extension point
 * com.ti.common.stubs.buildDefinitions. */
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option of a tool, with its value in the tool's configuration (the definition's default until
 * a value is set).
 */
public interface IOption {
    /** Value type of a string option. */
    int STRING = 0;
    /** Value type of a boolean option. */
    int BOOLEAN = 1;
    /** Value type of a string-list option. */
    int STRING_LIST = 2;

    /** @return the option id (equal to the id of its definition) */
    String getId();

    /** @return the display name */
    String getName();

    /** @return the id of the option definition */
    String getBaseId();

    /** @return {@link #STRING}, {@link #BOOLEAN} or {@link #STRING_LIST} */
    int getValueType();

    /** @return the value: a String, a Boolean or a String[] (a copy) by value type */
    Object getValue();

    /** @return the value of a string option, null for other types */
    String getStringValue();

    /** @return the value of a boolean option, false for other types */
    boolean getBooleanValue();

    /** @return a copy of the value of a string-list option, null for other types */
    String[] getStringListValue();
}
