/*
 * Checks that the plug-in runs inside a live workbench and that both of its preference pages open
 * without logging errors. The single test first asserts the workbench and bundle state. It then
 * registers a log listener that collects ERROR statuses while openPage opens each page in a
 * non-blocking preference dialog. The listener is removed in a finally block before the collected
 * errors are asserted empty.
 */
package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.rtsc.project.ui.preferences.RTSCPreferencePage;
import org.eclipse.rtsc.project.ui.preferences.RTSCProductsPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The plug-in loads in the workbench and both preference pages open in the preference dialog. */
public class PluginStartTest {

    /**
     * ProductsTest also uses this id to open the general page and follow its link to the products
     * page.
     */
    static final String PREFERENCE_PAGE_ID = "org.eclipse.rtsc.project.ui.preferences.RTSCPreferencePage";

    @Test
    public void bundleIsActiveAndPreferencePagesOpen() {
        assertTrue(PlatformUI.isWorkbenchRunning());
        assertNotNull(RTSCProjectUIPlugin.getDefault());
        assertEquals(Bundle.ACTIVE, Platform.getBundle(RTSCProjectUIPlugin.PLUGIN_ID).getState());

        List<IStatus> errors = new ArrayList<>();
        // Only ERROR severity is collected, so warnings or info logged while the pages open do not
        // fail the test.
        ILogListener listener = (status, plugin) -> {
            if (status.getSeverity() == IStatus.ERROR)
                errors.add(status);
        };
        Platform.addLogListener(listener);
        try {
            assertInstanceOf(RTSCPreferencePage.class, openPage(PREFERENCE_PAGE_ID));
            assertInstanceOf(RTSCProductsPreferencePage.class, openPage(RTSCProductsPreferencePage.PAGE_ID));
        } finally {
            // Removing the listener in finally keeps it from outliving the test when an assertion
            // above fails.
            Platform.removeLogListener(listener);
        }
        assertTrue(errors.isEmpty(), () -> "errors logged: " + errors);
    }

    private static PreferencePage openPage(String id) {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id, null, null);
        // Without this, open would block in the dialog's event loop until a user closed it.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            PreferencePage page = (PreferencePage) dialog.getSelectedPage();
            // A non-null control shows that the page built its contents when the dialog selected
            // it.
            assertNotNull(page.getControl());
            return page;
        } finally {
            // Closing in finally keeps a failed assertion from leaving the dialog open over later
            // tests.
            dialog.close();
        }
    }
}
