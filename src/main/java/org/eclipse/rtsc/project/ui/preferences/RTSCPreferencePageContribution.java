/*
 * Adds the RTSC settings to the build preference page by embedding an RTSCSettingsPage in
 * PREFERENCES mode. The viewer calls init or initWithDefaults, then contributeControls, then
 * initializeControls. persistUserData later copies the page's selections into
 * RTSCProjectCorePreferences. Which init variant ran sets showDefaults, and that flag decides
 * whether stored preferences are loaded over the page's own initial values. A private page site
 * stands in for a real injected-page host and ignores dirty, refresh and injection notices.
 */
package org.eclipse.rtsc.project.ui.preferences;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;
import com.ti.common.project.ui.internal.preferences.BuildPreferencePageViewer;
import com.ti.common.project.ui.internal.preferences.IBuildPreferencePageContribution;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.ui.dialogs.RTSCSettingsPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class RTSCPreferencePageContribution implements IBuildPreferencePageContribution {
    /**
     * Recreated by each init call and released in dispose.
     */
    private RTSCSettingsPage rtscSettingsPage;
    /**
     * Holds the settings page's controls; it exists only after contributeControls, and both
     * dispose and the page site's getShell depend on it.
     */
    private Composite contributedArea;
    /**
     * True when the page should keep its initial values instead of showing the stored preferences.
     */
    private boolean showDefaults;

    /**
     * Minimal host for the settings page: addInjectedPage returns null, the notification methods
     * do nothing, and getShell works only once contributeControls has created contributedArea.
     */
    private class PageSiteProxy implements IInjectedPageSite {
        @Override
        public IInjectedPage addInjectedPage(IInjectedPage page) {
            return null;
        }

        @Override
        public void removeInjectedPage(IInjectedPage page) {}

        @Override
        public void setIsDirty(boolean isDirty) {}

        @Override
        public void refreshSite() {}

        @Override
        public Shell getShell() {
            return contributedArea.getShell();
        }

        @Override
        public ProjectAttributes getProjectAttributes() {
            return null; // no attributes on the generic preference page
        }
    }

    @Override
    public void init(BuildPreferencePageViewer buildPreferencePageViewer, IDialogSettings dialogSettings) {
        // With showDefaults false, initializeControls applies the stored workspace preferences.
        showDefaults = false;
        rtscSettingsPage = new RTSCSettingsPage(new PageSiteProxy(), RTSCSettingsPage.Mode.PREFERENCES);
    }

    @Override
    public void initWithDefaults(BuildPreferencePageViewer buildPreferencePageViewer, IDialogSettings dialogSettings) {
        // With showDefaults true, every stored preference is skipped and the page keeps its
        // initial values.
        showDefaults = true;
        rtscSettingsPage = new RTSCSettingsPage(new PageSiteProxy(), RTSCSettingsPage.Mode.PREFERENCES);
    }

    @Override
    public void dispose() {
        // The contributed composite is disposed first, then the settings page if one was created;
        // both references are cleared afterwards.
        contributedArea.dispose();
        contributedArea = null;
        if (rtscSettingsPage != null) {
            rtscSettingsPage.dispose();
            rtscSettingsPage = null;
        }
    }

    @Override
    public void contributeControls(Composite parent) {
        // The parent's layout must be a GridLayout; its margins are zeroed so the contributed area
        // lines up with the parent's edges.
        GridLayout glParent = (GridLayout) parent.getLayout();
        glParent.marginWidth = 0;
        glParent.marginHeight = 0;

        contributedArea = new Composite(parent, SWT.NONE);
        GridData gdContributedArea = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The area spans all of the parent's columns and sits 10 pixels below the previous row.
        gdContributedArea.horizontalSpan = glParent.numColumns;
        gdContributedArea.verticalIndent = 10;
        contributedArea.setLayoutData(gdContributedArea);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        contributedArea.setLayout(gl);

        // The settings page's top control is cast to a Composite with a GridLayout, and its
        // margins are zeroed so its widgets align with the rest of the viewer.
        Composite clientArea = (Composite) rtscSettingsPage.createControls(contributedArea);
        GridLayout glClientArea = (GridLayout) clientArea.getLayout();
        glClientArea.marginWidth = 0;
        glClientArea.marginHeight = 0;
    }

    @Override
    public void initializeControls() {
        // The page initializes its own controls before any stored preference is applied, so the
        // values set below are the ones left showing.
        rtscSettingsPage.initializeControls();

        // apply the stored workspace preferences, unless the defaults are to be shown.
        // a null preference leaves the page's initial value in place.

        Set<ProductReference> productsPreference = RTSCProjectCorePreferences.getProducts();
        // Each preference is applied only when it is non-null and defaults are not requested; for
        // example, a null XDC version leaves the page's initial version selected.
        if (productsPreference != null && !showDefaults)
            rtscSettingsPage.setSelectedProducts(productsPreference);

        Version xdcVersionPreference = RTSCProjectCorePreferences.getXDCVersion();
        if (xdcVersionPreference != null && !showDefaults)
            rtscSettingsPage.setSelectedXDCVersion(xdcVersionPreference);

        List<String> xdcPathPreference = RTSCProjectCorePreferences.getXDCPath();
        if (xdcPathPreference != null && !showDefaults)
            rtscSettingsPage.setSelectedXDCPath(xdcPathPreference);

        Map<String, Integer> inactiveRepositories = RTSCProjectCorePreferences.getInactiveRepositories();
        if (inactiveRepositories != null && !showDefaults)
            rtscSettingsPage.setInactiveRepositories(inactiveRepositories);

        String rtscTargetPreference = RTSCProjectCorePreferences.getRTSCTarget();
        if (rtscTargetPreference != null && !showDefaults)
            rtscSettingsPage.setSelectedTarget(rtscTargetPreference);

        String rtscPlatformPreference = RTSCProjectCorePreferences.getRTSCPlatform();
        // The stored platform is passed as both arguments because these preferences keep only one
        // platform value, whereas the properties contribution passes a separate raw form.
        if (rtscPlatformPreference != null && !showDefaults)
            rtscSettingsPage.setSelectedPlatform(rtscPlatformPreference, rtscPlatformPreference);
    }

    @Override
    public void onDataChanged(Object data, Object newValue) {
        // nothing to do
    }

    @Override
    public void persistUserData() {
        // All six values are written back every time, whether or not the user changed them.
        RTSCProjectCorePreferences.setXDCVersion(getSelectedXDCVersion());

        RTSCProjectCorePreferences.setRTSCTarget(getSelectedRTSCTarget());
        RTSCProjectCorePreferences.setRTSCPlatform(getSelectedRTSCPlatform());
        RTSCProjectCorePreferences.setProducts(getSelectedProducts());
        RTSCProjectCorePreferences.setXDCPath(getSelectedXDCPath());
        RTSCProjectCorePreferences.setInactiveRepositories(getInactiveRepositories());
    }

    /*
     * Convenience functions for getting user input values:
     */

    private Version getSelectedXDCVersion() {
        // Each helper reads the current selection straight from the settings page, so it is valid
        // only while rtscSettingsPage is non-null.
        return rtscSettingsPage.getSelectedXDCVersion();
    }

    private String getSelectedRTSCTarget() {
        return rtscSettingsPage.getSelectedTarget();
    }

    private String getSelectedRTSCPlatform() {
        return rtscSettingsPage.getSelectedPlatform();
    }

    private Set<ProductReference> getSelectedProducts() {
        return rtscSettingsPage.getSelectedProducts();
    }

    private List<String> getSelectedXDCPath() {
        return rtscSettingsPage.getSelectedXDCPath();
    }

    private Map<String, Integer> getInactiveRepositories() {
        return rtscSettingsPage.getInactiveRepositories();
    }
}
