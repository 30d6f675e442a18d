/* Stand-in for the host IDE framework's build preference page contribution interface
 * (com.ti.common.project.ui.internal.preferences.IBuildPreferencePageContribution). Contributions
 * are registered at the stand-in extension point com.ti.common.stubs.buildPreferencePageContributions
 * and hosted by BuildPreferencePageViewer.
 */
package com.ti.common.project.ui.internal.preferences;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;

/**
 * A part of the build preference page. The viewer calls, in order: {@link #init} (or
 * {@link #initWithDefaults} to show default values), {@link #contributeControls},
 * {@link #initializeControls}, then {@link #persistUserData} on OK, and {@link #dispose}.
 */
public interface IBuildPreferencePageContribution {

    /** Prepares the contribution to show the stored preferences. */
    void init(BuildPreferencePageViewer viewer, IDialogSettings dialogSettings);

    /** Prepares the contribution to show the default values. */
    void initWithDefaults(BuildPreferencePageViewer viewer, IDialogSettings dialogSettings);

    /** Disposes the contribution's controls. */
    void dispose();

    /** Creates the contribution's controls in the given composite (which has a grid layout). */
    void contributeControls(Composite parent);

    /** Fills the controls with their values. */
    void initializeControls();

    /** Tells the contribution that another contribution changed a piece of shared data. */
    void onDataChanged(Object data, Object newValue);

    /** Stores the values shown in the controls. */
    void persistUserData();
}
