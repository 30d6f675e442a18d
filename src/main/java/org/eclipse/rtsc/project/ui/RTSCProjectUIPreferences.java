package org.eclipse.rtsc.project.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Preference keys and accessors for the RTSC project UI.
 */
@SuppressWarnings("nls")
public abstract class RTSCProjectUIPreferences {

    // --------------------------------------------------------------------

    public static final String PROP__DISABLE_AUTODISCOVERY = "DISABLE_AUTODISCOVERY"; //$NON-NLS-1$

    /**
     * Returns whether discovery from installed products is enabled. The default
     * may be set by giving a non-null value for the Java property
     * <code>ccs.disableAutodiscovery</code>.
     * 
     * @return <code>true</code> if auto-discovery is to proceed, and
     *         <code>false</code> if not
     */
    public static boolean isAutodiscoveryEnabled() {

        // default may be overridden by Java property
        boolean disableAutodiscovery_default = false;
        // The system property only supplies the default; a value stored in the preferences still
        // wins. Boolean.parseBoolean yields true only for "true" in any letter case, so any other
        // non-null value gives a default of false.
        String disableAutodiscovery_override = System.getProperty("ccs.disableAutodiscovery"); //$NON-NLS-1$
        if (disableAutodiscovery_override != null) {
            disableAutodiscovery_default = Boolean.parseBoolean(disableAutodiscovery_override);
        }

        // check the setting in the preferences
        return !Platform.getPreferencesService().getBoolean(
                "org.eclipse.rtsc.xdctools.managedbuild.ui", PROP__DISABLE_AUTODISCOVERY, //$NON-NLS-1$
                disableAutodiscovery_default, null);
    }

    /**
     * Store a setting for the product auto-discovery option.
     * 
     * @param enabled
     *            whether to enable auto-discovery
     */
    public static void setAutodiscoveryEnabled(boolean enabled) {
        // The key records "disabled", so the value is stored inverted: enabled=true writes false.
        getStore().putBoolean(PROP__DISABLE_AUTODISCOVERY, !enabled);
    }

    // --------------------------------------------------------------------

    private static IEclipsePreferences store;

    /**
     * Synchronized so that concurrent first callers all see the same cached preferences node.
     */
    private static synchronized IEclipsePreferences getStore() {
        if (store == null) {
            store = RTSCProjectUIPlugin.getDefault().getPreferences();
        }
        return store;
    }
}
