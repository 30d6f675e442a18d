/* Stand-in for the host IDE framework's project UI plug-in (com.ti.common.project.ui.internal.
 * CommonProjectUIPlugin). A plain singleton (the stand-in bundle needs no activator): it reads the
 * build-preference contributions registered at the stand-in extension point
 * com.ti.common.stubs.buildPreferencePageContributions (<contribution class="..."/>) and gives the
 * stand-in bundle's dialog settings.
 */
package com.ti.common.project.ui.internal;

import com.ti.common.project.ui.internal.preferences.IBuildPreferencePageContribution;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Access to the project UI's registrations and settings.
 */
public final class CommonProjectUIPlugin {

    /** The extension point of build-preference page contributions. */
    public static final String EXTENSION_POINT_BUILD_PREFERENCE_PAGE_CONTRIBUTIONS = "com.ti.common.stubs.buildPreferencePageContributions"; //$NON-NLS-1$

    private static final CommonProjectUIPlugin INSTANCE = new CommonProjectUIPlugin();

    private CommonProjectUIPlugin() {
    }

    /**
     * Returns the singleton.
     */
    public static CommonProjectUIPlugin getDefault() {
        return INSTANCE;
    }

    /**
     * Creates a new instance of every registered build-preference page contribution, in
     * registry order. A contribution that cannot be created is logged and left out.
     *
     * @return The new contributions. Will not be {@code null}.
     */
    public List<IBuildPreferencePageContribution> getBuildPreferencesPageContributions() {
        List<IBuildPreferencePageContribution> contributions = new ArrayList<IBuildPreferencePageContribution>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_BUILD_PREFERENCE_PAGE_CONTRIBUTIONS)) {
            if (!"contribution".equals(element.getName())) { //$NON-NLS-1$
                continue;
            }
            try {
                Object contribution = element.createExecutableExtension("class"); //$NON-NLS-1$
                if (contribution instanceof IBuildPreferencePageContribution) {
                    contributions.add((IBuildPreferencePageContribution) contribution);
                }
            } catch (CoreException x) {
                ILog.of(CommonProjectUIPlugin.class).log(x.getStatus());
            }
        }
        return contributions;
    }

    /**
     * Returns the dialog settings of the stand-in bundle.
     */
    public IDialogSettings getDialogSettings() {
        return PlatformUI.getDialogSettingsProvider(FrameworkUtil.getBundle(CommonProjectUIPlugin.class)).getDialogSettings();
    }
}
