/*
 * Stand-in for the host IDE's configuration properties page (a property page on projects). It shows
 * the project's active build configuration, hosts every configuration-properties contribution
 * registered at the extension point com.ti.common.stubs.configurationPropertiesPageContributions
 * (<contribution class="..."/>) together with the pages they inject, and saves their changes on
 * OK: trivial changes straight into the configuration, other changes through the configuration
 * initializer with the contributions' user data.
 */
package com.ti.common.project.ui.internal.properties;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Sets up its state in createContents: it adapts the element to a project and takes the active
 * configuration, and if there is none it shows a label and stops, so no contribution is loaded and
 * performOk returns at once. Otherwise each registered contribution is created and initialized
 * before the link, tab folder and contribution area exist, so a contribution can hide the link
 * through getViewer(). addInjectedPage needs the tab folder, so pages can only be injected once
 * createContents has built it. The initialized flag keeps refreshSite silent while
 * initializeControls runs, and pages injected after that initialize themselves at once. Messages
 * are the first non-null ones, with contributions checked before pages.
 */
public class ConfigurationPropertiesPage extends PropertyPage implements IInjectedPageSite {

    /** The extension point where configuration-properties contributions are registered. */
    public static final String EXTENSION_POINT = "com.ti.common.stubs.configurationPropertiesPageContributions"; //$NON-NLS-1$

    /** What the contributions may change in the page's own controls. */
    public static class ConfigurationPropertiesViewer {
        private boolean linkCapabilitiesHidden;

        /** Hides the link to the workspace settings. */
        public void hideLinkCapabilities() {
            this.linkCapabilitiesHidden = true;
        }

        public boolean areLinkCapabilitiesHidden() {
            return this.linkCapabilitiesHidden;
        }
    }

    private final ConfigurationPropertiesViewer viewer = new ConfigurationPropertiesViewer();
    private final List<IConfigurationPropertiesPageContribution> contributions = new ArrayList<IConfigurationPropertiesPageContribution>();
    private final Map<IInjectedPage, TabItem> injectedPages = new LinkedHashMap<IInjectedPage, TabItem>();
    private IProject project;
    private IConfiguration configuration;
    private TabFolder tabFolder;
    private boolean initialized;
    private boolean dirty;

    public ConfigurationPropertiesViewer getViewer() {
        return this.viewer;
    }

    public IConfiguration getConfiguration() {
        return this.configuration;
    }

    public List<IConfigurationPropertiesPageContribution> getContributions() {
        return this.contributions;
    }

    public List<IInjectedPage> getInjectedPages() {
        return new ArrayList<IInjectedPage>(this.injectedPages.keySet());
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        this.project = Adapters.adapt(getElement(), IProject.class);
        this.configuration = (this.project != null) ? CTIProjectCoreUtils.getActiveBuildConfiguration(this.project) : null;
        if (this.configuration == null) {
            noDefaultAndApplyButton();
            new Label(composite, SWT.NONE).setText("The project has no build configuration."); //$NON-NLS-1$
            return composite;
        }
        new Label(composite, SWT.NONE).setText("Active configuration: " + this.configuration.getName()); //$NON-NLS-1$

        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                this.contributions.add((IConfigurationPropertiesPageContribution) element.createExecutableExtension("class")); //$NON-NLS-1$
            } catch (CoreException e) {
                Platform.getLog(ConfigurationPropertiesPage.class).log(e.getStatus());
            }
        }
        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            contribution.init(this, this.configuration);
        }

        if (!this.viewer.areLinkCapabilitiesHidden()) {
            Link link = new Link(composite, SWT.NONE);
            link.setText("<a>Configure Workspace Settings...</a>"); //$NON-NLS-1$
            link.addListener(SWT.Selection, e -> PreferencesUtil.createPreferenceDialogOn(getShell(), null, null, null).open());
        }

        this.tabFolder = new TabFolder(composite, SWT.NONE);
        this.tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite contributionArea = new Composite(composite, SWT.NONE);
        contributionArea.setLayout(new GridLayout());
        contributionArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            contribution.contributeControls(contributionArea);
        }
        initializeControls();
        return composite;
    }

    /** The contributions fill their controls first, then every injected page initializes itself. */
    private void initializeControls() {
        this.initialized = false;
        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            contribution.initializeControls();
        }
        for (IInjectedPage page : this.injectedPages.keySet()) {
            page.initializeControls();
        }
        this.initialized = true;
        refreshSite();
    }

    @Override
    public IInjectedPage addInjectedPage(IInjectedPage page) {
        TabItem item = new TabItem(this.tabFolder, SWT.NONE);
        item.setText(page.getShortName());
        item.setImage(page.getImage());
        item.setToolTipText(page.getDescription());
        item.setControl(page.createControls(this.tabFolder));
        this.injectedPages.put(page, item);
        if (this.initialized) {
            page.initializeControls();
            refreshSite();
        }
        return page;
    }

    @Override
    public void removeInjectedPage(IInjectedPage page) {
        TabItem item = this.injectedPages.remove(page);
        if (item != null && !item.isDisposed())
            item.dispose();
    }

    @Override
    public void setIsDirty(boolean isDirty) {
        this.dirty = isDirty;
        refreshSite();
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Shows the first error, warning and information message of the contributions and the injected
     * pages. The page is valid when there is no error and every injected page is complete.
     */
    @Override
    public void refreshSite() {
        if (!this.initialized)
            return;
        String error = null;
        String warning = null;
        String info = null;
        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            if (error == null)
                error = contribution.getErrorMessage();
            if (warning == null)
                warning = contribution.getWarningMessage();
            if (info == null)
                info = contribution.getInfoMessage();
        }
        boolean complete = true;
        for (IInjectedPage page : this.injectedPages.keySet()) {
            complete = page.isPageComplete() && complete;
            if (error == null)
                error = page.getErrorMessage();
            if (warning == null)
                warning = page.getWarningMessage();
        }
        setErrorMessage(error);
        if (warning != null)
            setMessage(warning, IMessageProvider.WARNING);
        else
            setMessage(info, (info != null) ? IMessageProvider.INFORMATION : IMessageProvider.NONE);
        setValid(error == null && complete);
    }

    @Override
    public ProjectAttributes getProjectAttributes() {
        return (this.configuration != null) ? ProjectAttributes.createFrom(this.configuration) : null;
    }

    @Override
    protected void performDefaults() {
        if (this.configuration != null) {
            for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
                contribution.initWithDefaults(this, this.configuration);
            }
            initializeControls();
        }
        super.performDefaults();
    }

    /**
     * Trivial changes are saved by the contributions themselves. Otherwise the configuration is
     * re-initialized in place from a temporary clone of itself with the contributions' user data,
     * so that it keeps its id and stays the active configuration; the clone is removed after.
     */
    @Override
    public boolean performOk() {
        if (this.configuration == null)
            return true;

        boolean trivial = true;
        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            trivial = contribution.areAllModificationsTrivial() && trivial;
        }

        if (trivial) {
            boolean changed = false;
            for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
                changed = contribution.saveTrivialModifications() || changed;
            }
            if (changed)
                ManagedBuildManager.saveBuildInfo(this.project, true);
            return true;
        }

        Map<String, Object> userData = new LinkedHashMap<String, Object>();
        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            userData.putAll(contribution.getUserData());
        }
        IManagedProject managedProject = this.configuration.getManagedProject();
        String cloneId = CTIProjectCoreUtils.generateChildId(this.configuration);
        IConfiguration source = managedProject.createConfigurationClone(this.configuration, cloneId);
        boolean success = CommonProjectCorePlugin.getDefault().getConfigurationInitializer(this.configuration)
                .initializeFromExisting(source, true, userData);
        managedProject.removeConfiguration(cloneId);

        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            contribution.saveCustomModifications();
        }
        ManagedBuildManager.saveBuildInfo(this.project, true);
        if (!success)
            MessageDialog.openWarning(getShell(), getTitle(), "The configuration '" + this.configuration.getName() //$NON-NLS-1$
                    + "' could not be fully re-initialized with the new settings."); //$NON-NLS-1$
        return true;
    }

    @Override
    public void dispose() {
        for (IConfigurationPropertiesPageContribution contribution : this.contributions) {
            contribution.dispose();
        }
        this.contributions.clear();
        super.dispose();
    }
}
