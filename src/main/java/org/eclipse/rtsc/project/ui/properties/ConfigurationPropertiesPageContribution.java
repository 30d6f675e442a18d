/*
 * Embeds an RTSCSettingsPage in PROPERTIES mode into a configuration properties page, but only for
 * RTSC configuration projects and hybrid RTSC application projects. init or initWithDefaults
 * classifies the configuration. contributeControls then creates and injects the settings page
 * once, and initializeControls fills it from the configuration's XDC settings.
 * saveTrivialModifications writes back only the values that differ from the configuration. For
 * non-RTSC projects every hook returns a neutral result: true for triviality, null messages, or an
 * empty map of user data.
 */
package org.eclipse.rtsc.project.ui.properties;

import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.project.ui.dialogs.RTSCSettingsPage;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.swt.widgets.Composite;

public class ConfigurationPropertiesPageContribution implements IConfigurationPropertiesPageContribution {
    /**
     * The host page, which also serves as the site for the injected settings page.
     */
    private ConfigurationPropertiesPage page;
    /**
     * Created lazily in contributeControls and null again after dispose.
     */
    private RTSCSettingsPage rtscSettingsPage;
    private IConfiguration displayedConfiguration;
    /**
     * True for RTSC configuration projects and hybrid RTSC application projects; nearly every hook
     * returns early when it is false.
     */
    private boolean isRTSCProject;
    /**
     * Tells RTSC configuration projects apart from hybrid applications; it hides link capabilities
     * and is passed to createArguments.
     */
    private boolean isRTSCConfigurationProject;

    @Override
    public void init(ConfigurationPropertiesPage page, IConfiguration configuration) {
        this.page = page;
        this.displayedConfiguration = configuration;

        isRTSCConfigurationProject = XDCManagedBuildCoreUtils.isRTSCConfigurationProject(configuration);
        // An RTSC configuration project always counts as an RTSC project, so the hybrid check runs
        // only for other configurations.
        isRTSCProject = isRTSCConfigurationProject || XDCManagedBuildCoreUtils.isHybridRTSCApplicationProject(configuration);
        if (isRTSCConfigurationProject) {
            // links are not offered for RTSC Configuration projects
            page.getViewer().hideLinkCapabilities();
        }
    }

    @Override
    public void initWithDefaults(ConfigurationPropertiesPage page, IConfiguration configuration) {
        // Identical to init; defaults need no separate handling in this contribution.
        this.page = page;
        this.displayedConfiguration = configuration;

        isRTSCConfigurationProject = XDCManagedBuildCoreUtils.isRTSCConfigurationProject(configuration);
        isRTSCProject = isRTSCConfigurationProject || XDCManagedBuildCoreUtils.isHybridRTSCApplicationProject(configuration);
        if (isRTSCConfigurationProject) {
            // links are not offered for RTSC Configuration projects
            page.getViewer().hideLinkCapabilities();
        }
    }

    @Override
    public void dispose() {
        // The page is removed from the host before it is disposed; if contributeControls never
        // ran, there is nothing to release.
        if (rtscSettingsPage != null) {
            page.removeInjectedPage(rtscSettingsPage);
            rtscSettingsPage.dispose();
            rtscSettingsPage = null;
        }
    }

    @Override
    public void forgetInitialValues_deviceSpecific() {
        // nothing to do
    }

    @Override
    public void forgetInitialValues_toolChainSpecific() {
        // nothing to do
    }

    @Override
    public void contributeControls(Composite parent) {
        if (!isRTSCProject)
            return;

        // The settings page is created and injected only once, so repeated calls keep the existing
        // page and its state.
        if (rtscSettingsPage == null) {
            rtscSettingsPage = new RTSCSettingsPage(page, RTSCSettingsPage.Mode.PROPERTIES);
            page.addInjectedPage(rtscSettingsPage);
        }
    }

    @Override
    public void initializeControls() {
        if (!isRTSCProject)
            return;

        IConfiguration configuration = displayedConfiguration;
        // Each selection is read from the configuration, so the page starts from what is currently
        // stored rather than from preferences.
        rtscSettingsPage.setSelectedProducts(CTIProjectCoreUtils.getProducts(configuration));
        rtscSettingsPage.setSelectedXDCVersion(XDCManagedBuildCoreUtils.getXDCToolVersion(configuration, false));
        rtscSettingsPage.setSelectedXDCPath(XDCManagedBuildCoreUtils.getXDCPath(configuration));
        rtscSettingsPage.setInactiveRepositories(XDCManagedBuildCoreUtils.getInactiveRepositories(configuration));
        rtscSettingsPage.setExpandedRepositories(XDCManagedBuildCoreUtils.getExpandedRepositories(configuration));
        rtscSettingsPage.setSelectedTarget(XDCManagedBuildCoreUtils.getRTSCTarget(configuration));
        // The platform is passed in two forms: the resolved value, and the value from the overload
        // called with false, matching the two platform options that saveTrivialModifications
        // writes.
        rtscSettingsPage.setSelectedPlatform(XDCManagedBuildCoreUtils.getRTSCPlatform(configuration), XDCManagedBuildCoreUtils.getRTSCPlatform(configuration, false));
        rtscSettingsPage.setSelectedBuildProfile(XDCManagedBuildCoreUtils.getRTSCBuildProfile(configuration));
        // The macro context is set last, on the displayed configuration, which gives the page its
        // configuration-level macro scope.
        rtscSettingsPage.setMacroContext(IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration);
    }

    @Override
    public void handleChange(String property) {
        if (!isRTSCProject)
            return;

        // Any property change causes the page to synchronize, whatever the property name.
        rtscSettingsPage.synchronize();
    }

    @Override
    public void handleSideEffect(String sideEffect, Object... args) {
        // nothing to do
    }

    @Override
    public boolean areAllModificationsTrivial() {
        if (!isRTSCProject)
            return true;

        // only a change of the XDC version counts as a non-trivial modification
        if (!rtscSettingsPage.isPageDirty())
            return true;

        // For example, a dirty page whose target changed but whose XDC version matches the
        // configuration's still counts as trivial, and its changes are saved by
        // saveTrivialModifications.
        if (!rtscSettingsPage.getSelectedXDCVersion().equals(XDCManagedBuildCoreUtils.getXDCToolVersion(displayedConfiguration, false)))
            return false;

        return true;
    }

    @Override
    public boolean saveTrivialModifications() {
        // does nothing if the page is not for an RTSC product project

        if (!isRTSCProject)
            return false;

        IConfiguration configuration = displayedConfiguration;
        // Becomes true as soon as any value is written, so the result reports whether the
        // configuration was changed.
        boolean changesMade = false;

        // project-global settings (stored in the configuration):
        Set<ProductReference> selectedProducts = rtscSettingsPage.getSelectedProducts();
        // setProducts reports whether it changed the configuration; products are saved even when
        // no XDC tool exists.
        if (CTIProjectCoreUtils.setProducts(configuration, selectedProducts)) {
            changesMade = true;
        }

        // tool settings:
        ITool xdcTool = XDCManagedBuildCoreUtils.getXDCTool(configuration);
        // Without an XDC tool, the tool options below are left untouched and only the products can
        // change.
        if (xdcTool != null) {
            List<String> selectedXDCPath = rtscSettingsPage.getSelectedXDCPath();
            if (!selectedXDCPath.equals(XDCManagedBuildCoreUtils.getXDCPath(configuration))) {
                IOption xdcPathOption = XDCManagedBuildCoreUtils.getXDCPathOption(xdcTool);
                // The path is copied into a LinkedHashSet, which drops duplicates and keeps first
                // occurrences: [a, b, a] is stored as [a, b].
                Set<String> xdcPathOptionValue = new LinkedHashSet<String>();
                if (selectedXDCPath != null) {
                    for (String repository : selectedXDCPath) {
                        xdcPathOptionValue.add(repository);
                    }
                }
                ManagedBuildManager.setOption(configuration, xdcTool, xdcPathOption, xdcPathOptionValue.toArray(new String[xdcPathOptionValue.size()]));
                changesMade = true;
            }

            String selectedTarget = rtscSettingsPage.getSelectedTarget();
            if (!selectedTarget.equals(XDCManagedBuildCoreUtils.getRTSCTarget(configuration))) {
                ManagedBuildManager.setOption(configuration, xdcTool, XDCManagedBuildCoreUtils.getXDCTargetOption(xdcTool), selectedTarget);
                changesMade = true;
            }

            String selectedPlatform = rtscSettingsPage.getSelectedPlatform();
            if (!selectedPlatform.equals(XDCManagedBuildCoreUtils.getRTSCPlatform(configuration))) {
                // When the page has no raw platform, the resolved platform is used instead, so
                // both platform options are always written together.
                String selectedRawPlatform = rtscSettingsPage.getSelectedPlatform(false);
                if (selectedRawPlatform == null) {
                    selectedRawPlatform = selectedPlatform;
                }
                ManagedBuildManager.setOption(configuration, xdcTool, XDCManagedBuildCoreUtils.getXDCPlatformOption(xdcTool), selectedPlatform);
                ManagedBuildManager.setOption(configuration, xdcTool, XDCManagedBuildCoreUtils.getRawXDCPlatformOption(xdcTool), selectedRawPlatform);
                changesMade = true;
            }

            String selectedBuildProfile = rtscSettingsPage.getSelectedBuildProfile();
            if (!selectedBuildProfile.equals(XDCManagedBuildCoreUtils.getRTSCBuildProfile(configuration))) {
                ManagedBuildManager.setOption(configuration, xdcTool, XDCManagedBuildCoreUtils.getRTSCBuildProfileOption(xdcTool), selectedBuildProfile);
                changesMade = true;
            }

            Map<String, Integer> inactiveRepositories = rtscSettingsPage.getInactiveRepositories();
            // Inactive and expanded repositories are stored through XDCManagedBuildCoreUtils
            // rather than as tool options, and each is written only when it differs from the
            // configuration.
            if (!inactiveRepositories.equals(XDCManagedBuildCoreUtils.getInactiveRepositories(configuration))) {
                XDCManagedBuildCoreUtils.setInactiveRepositories(configuration, inactiveRepositories);
                changesMade = true;
            }
            Set<String> expandedRepositories = rtscSettingsPage.getExpandedRepositories();
            if (!expandedRepositories.equals(XDCManagedBuildCoreUtils.getExpandedRepositories(configuration))) {
                XDCManagedBuildCoreUtils.setExpandedRepositories(configuration, expandedRepositories);
                changesMade = true;
            }
        }

        return changesMade;
    }

    @Override
    public void saveCustomModifications() {
        // does nothing
    }

    @Override
    public Map<String, Object> getUserData() {
        // A fresh empty map is returned for non-RTSC projects, so callers can treat the result
        // uniformly.
        if (!isRTSCProject)
            return new LinkedHashMap<String, Object>();

        // The arguments follow the parameter order of createArguments: the resolved platform comes
        // before its raw form, and the final flag marks a configuration project.
        return XDCInitializerCommand.createArguments(
                rtscSettingsPage.getSelectedXDCVersion(),
                rtscSettingsPage.getSelectedTarget(),
                rtscSettingsPage.getSelectedPlatform(),
                rtscSettingsPage.getSelectedPlatform(false),
                rtscSettingsPage.getSelectedBuildProfile(),
                rtscSettingsPage.getSelectedProducts(),
                rtscSettingsPage.getSelectedXDCPath(),
                rtscSettingsPage.getInactiveRepositories(),
                rtscSettingsPage.getExpandedRepositories(),
                isRTSCConfigurationProject);
    }

    @Override
    public String getErrorMessage() {
        if (!isRTSCProject)
            return null;

        // Error and warning messages come entirely from the settings page.
        return rtscSettingsPage.getErrorMessage();
    }

    @Override
    public String getWarningMessage() {
        if (!isRTSCProject)
            return null;

        return rtscSettingsPage.getWarningMessage();
    }

    @Override
    public String getInfoMessage() {
        // This contribution never reports an info message.
        return null;
    }
}
