/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.IHoldsOptions (CDT's managed builder is not
 * available): the holder of build options, here always a tool. */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build object that holds options.
 */
public interface IHoldsOptions {
    /** @return the options, in their definition order */
    IOption[] getOptions();

    /** @return the option with this id, or null */
    IOption getOptionById(String id);

    /** @return the option whose base (definition) id is this id, or null */
    IOption getOptionBySuperClassId(String id);
}
