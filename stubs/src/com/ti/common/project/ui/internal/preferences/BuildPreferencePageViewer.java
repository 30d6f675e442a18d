/* Stand-in for the host IDE framework's build preference page viewer
 * (com.ti.common.project.ui.internal.preferences.BuildPreferencePageViewer): it hosts every
 * build-preference contribution that CommonProjectUIPlugin reads from the extension registry.
 */
package com.ti.common.project.ui.internal.preferences;

import com.ti.common.project.ui.internal.CommonProjectUIPlugin;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the registered build-preference contributions one below the other.
 */
public class BuildPreferencePageViewer {

    private final IDialogSettings dialogSettings;

    private final List<IBuildPreferencePageContribution> contributions;

    /** The composite holding the contributions' controls; {@code null} until created. */
    private Composite contents;

    /**
     * Creates the viewer and initializes every registered contribution.
     *
     * @param dialogSettings
     *            The settings handed to the contributions.
     */
    public BuildPreferencePageViewer(IDialogSettings dialogSettings) {
        this.dialogSettings = dialogSettings;
        this.contributions = CommonProjectUIPlugin.getDefault().getBuildPreferencesPageContributions();
        for (IBuildPreferencePageContribution contribution : contributions) {
            contribution.init(this, dialogSettings);
        }
    }

    /**
     * Creates the contributions' controls.
     *
     * @return The composite holding them.
     */
    public Control createContents(Composite parent) {
        contents = new Composite(parent, SWT.NONE);
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        contents.setLayout(gl);
        for (IBuildPreferencePageContribution contribution : contributions) {
            contribution.contributeControls(contents);
        }
        return contents;
    }

    /**
     * Fills the contributions' controls with their values.
     */
    public void reset() {
        for (IBuildPreferencePageContribution contribution : contributions) {
            contribution.initializeControls();
        }
    }

    /**
     * Shows the default values: every contribution is re-created with its defaults.
     */
    public void resetToDefaults() {
        if (contents == null) {
            return;
        }
        for (IBuildPreferencePageContribution contribution : contributions) {
            contribution.dispose();
            contribution.initWithDefaults(this, dialogSettings);
            contribution.contributeControls(contents);
            contribution.initializeControls();
        }
        contents.layout(true, true);
    }

    /**
     * Stores the values of every contribution.
     */
    public void persistUserData() {
        for (IBuildPreferencePageContribution contribution : contributions) {
            contribution.persistUserData();
        }
    }

    /**
     * Called when the page is shown or hidden; lays the contents out again when shown.
     */
    public void setVisible(boolean visible) {
        if (visible && contents != null && !contents.isDisposed()) {
            contents.layout(true, true);
        }
    }

    /**
     * Disposes the contributions (only those whose controls were created).
     */
    public void dispose() {
        if (contents == null) {
            return;
        }
        for (IBuildPreferencePageContribution contribution : contributions) {
            contribution.dispose();
        }
        contents = null;
    }
}
