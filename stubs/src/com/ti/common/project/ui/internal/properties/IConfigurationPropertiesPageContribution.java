/* Stand-in for the host IDE framework's configuration properties page contribution interface
 * (com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution):
 * contributions are hosted by the stand-in ConfigurationPropertiesPage.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.swt.widgets.Composite;

/**
 * A part of the configuration properties page of a project's build configuration.
 */
public interface IConfigurationPropertiesPageContribution {

    /** Prepares the contribution to show the configuration's values. */
    void init(ConfigurationPropertiesPage page, IConfiguration configuration);

    /** Prepares the contribution to show the default values for the configuration. */
    void initWithDefaults(ConfigurationPropertiesPage page, IConfiguration configuration);

    /** Disposes the contribution's controls. */
    void dispose();

    /** Forgets the initial values that depend on the device. */
    void forgetInitialValues_deviceSpecific();

    /** Forgets the initial values that depend on the tool chain. */
    void forgetInitialValues_toolChainSpecific();

    /** Creates the contribution's controls. */
    void contributeControls(Composite parent);

    /** Fills the controls with their values. */
    void initializeControls();

    /** Tells the contribution that a property of the page changed. */
    void handleChange(String property);

    /** Tells the contribution about a side effect of another change. */
    void handleSideEffect(String sideEffect, Object... args);

    /** Returns whether every change can be written straight into the configuration. */
    boolean areAllModificationsTrivial();

    /**
     * Writes the trivial changes into the configuration.
     *
     * @return Whether something was changed.
     */
    boolean saveTrivialModifications();

    /** Saves the changes that need more than writing the configuration's options. */
    void saveCustomModifications();

    /** Returns the data that the configuration initializer needs to apply the changes. */
    Map<String, Object> getUserData();

    /** Returns the error message, or {@code null}. */
    String getErrorMessage();

    /** Returns the warning message, or {@code null}. */
    String getWarningMessage();

    /** Returns the information message, or {@code null}. */
    String getInfoMessage();
}
