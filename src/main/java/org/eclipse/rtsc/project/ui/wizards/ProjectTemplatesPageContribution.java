/*
 * Drives the RTSC part of the new-project wizard's template page: it decides whether an RTSC
 * settings page is injected when a template is chosen, and it copies the chosen settings into the
 * modification command when the project is created. handleTemplateSelection records the template
 * as RTSC or BIOS 5 and tears down any earlier injected page. For RTSC templates that are not
 * opaque applications, it also builds an RTSCSettingsPage seeded from the template and injects it.
 * captureUserInput later reads either the template itself or that page, so init must supply the
 * page site before any selection is handled.
 */
package org.eclipse.rtsc.project.ui.wizards;

import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;
import com.ti.common.project.ui.internal.wizards.IProjectTemplatesPageContribution;

import org.eclipse.rtsc.builddefinitions.dspbios.services.DSPBIOSProjectModificationCommandExtension;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.builddefinitions.xdc.services.XDCProjectModificationCommandExtension;
import org.eclipse.rtsc.project.core.templates.RTSCProjectTemplateReference;
import org.eclipse.rtsc.project.ui.dialogs.RTSCSettingsPage;
import org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.tools.DSPBIOSToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCoreConstants;

public class ProjectTemplatesPageContribution implements IProjectTemplatesPageContribution {
    
    public ProjectTemplatesPageContribution() {
    }
    
    /*
     * (non-Javadoc)
     * @see com.ti.common.project.ui.internal.wizards.IProjectTemplatesPageContribution#init(com.ti.common.project.ui.internal.dialogs.IInjectedPageSite)
     */
    @Override
    public void init(IInjectedPageSite site) {
        // The site is used to add and remove the injected settings page, so
        // handleTemplateSelection and dispose need it to be set first.
        this.page = site;
    }
    
    /*
     * (non-Javadoc)
     * @see com.ti.common.project.ui.internal.wizards.IProjectTemplatesPageContribution#dispose()
     */
    @Override
    public void dispose() {
        
        // The injected page is removed from the site before the settings page is disposed, the
        // same teardown order used in handleTemplateSelection.
        if (injectedPage != null) {
            page.removeInjectedPage(injectedPage);
            injectedPage = null;
        }
        if (page_RtscSettings != null) {
            page_RtscSettings.dispose();
            page_RtscSettings = null;
        }
    }
    
    public void setVisible(boolean visible) {
    }
    
    public void handleTemplateSelection(ProjectTemplateReference selectedTemplate) {
        
        // Templates are compared by identity. Reselecting the same non-null template keeps the
        // existing page and its user input, while a null selection always falls through so that
        // any old page is torn down.
        if (selectedTemplate != null && currentTemplate == selectedTemplate) // same as before
            return;
        currentTemplate = selectedTemplate;
        
        // Eliminate possibly active page
        
        if (injectedPage != null) {
            page.removeInjectedPage(injectedPage);
            injectedPage = null;
        }
        
        // Eliminate RTSC Settings page if it was created recently
        
        if (page_RtscSettings != null) {
            page_RtscSettings.dispose();
            page_RtscSettings = null;
        }
        
        // Remember selected template
        
        selectedRTSCTemplate = null;
        // Both fields are cleared, so at most one of them is set after this call; captureUserInput
        // relies on this to choose between the RTSC and BIOS 5 branches.
        selectedBIOS5Template = null;
        
        if (isRTSCEnabled(selectedTemplate)) {
            
            // RTSC application and configuration templates take this branch, while BIOS 5
            // application templates take the else branch and get no settings page.
            selectedRTSCTemplate = new RTSCProjectTemplateReference(selectedTemplate);
            
            // Opaque RTSC applications get no settings page; their settings are taken from the template
            
            if (!isRTSCTemplate_OpaqueHybrid()) {
                
                // Construct RTSC Settings page...
                
                page_RtscSettings = new RTSCSettingsPage(page, RTSCSettingsPage.Mode.WIZARD);
                // The page is seeded before it is injected, so the user starts from the template's
                // products, XDCtools version, path, target, platform and build profile.
                initializeRTSCSettingsPage(page_RtscSettings);
                injectedPage = page.addInjectedPage(page_RtscSettings);
            }
        } else if (isBIOS5Enabled(selectedTemplate)) {
            
            selectedBIOS5Template = new RTSCProjectTemplateReference(selectedTemplate);
        }
    }
    
    protected void initializeRTSCSettingsPage(RTSCSettingsPage page) {
        
        // There is nothing to seed when the current selection is not an RTSC template.
        if (selectedRTSCTemplate == null)
            return;
        page.setSelectedProducts(selectedRTSCTemplate.getProducts());
        page.setSelectedXDCVersion(selectedRTSCTemplate.getXDCtoolsVersion());
        page.setSelectedXDCPath(selectedRTSCTemplate.getXDCPath());
        page.setSelectedTarget(selectedRTSCTemplate.getTarget());
        // Both the platform and its raw form are handed to the page.
        page.setSelectedPlatform(selectedRTSCTemplate.getPlatform(), selectedRTSCTemplate.getRawPlatform());
        page.setSelectedBuildProfile(selectedRTSCTemplate.getBuildProfile());
    }
    
    /**
     * This method and the three message getters always report complete with no messages; this
     * contribution adds no checks of its own.
     */
    public boolean isDataComplete() {
        return true;
    }
    
    public String getErrorMessage() {
        return null;
    }
    
    public String getWarningMessage() {
        return null;
    }
    
    public String getInfoMessage() {
        return null;
    }
    
    public void captureUserInput(IProjectModificationCommand cmd) {
        
        // At most one template field is set, so either one extension or none is added to the
        // command.
        if (selectedRTSCTemplate != null) {
            
            // Capture command data
            
            if (isRTSCTemplate_OpaqueHybrid()) {
                // Settings come from the template
                XDCProjectModificationCommandExtension cmdExt = new XDCProjectModificationCommandExtension(cmd);
                // Opaque applications have no settings page, so the XDCtools version is the
                // highest available one and every other value comes straight from the template.
                cmdExt.xdcVersion = XDCToolDiscoveryManager.getHighestAvailableVersion();
                cmdExt.target = selectedRTSCTemplate.getTarget();
                cmdExt.platform = selectedRTSCTemplate.getPlatform();
                cmdExt.buildProfile = selectedRTSCTemplate.getBuildProfile();
                cmdExt.setXDCPath(selectedRTSCTemplate.getXDCPath());
                cmd.addExtension(cmdExt);
                cmd.setProducts(selectedRTSCTemplate.getProducts());
                XDCInitializerCommand.setRawRTSCPlatform(selectedRTSCTemplate.getRawPlatform(), cmd.getData());
            } else {
                XDCProjectModificationCommandExtension cmdExt = new XDCProjectModificationCommandExtension(cmd);
                // Reads the values the user chose on the settings page that
                // handleTemplateSelection created for this non-opaque RTSC template.
                cmdExt.xdcVersion = page_RtscSettings.getSelectedXDCVersion();
                cmdExt.target = page_RtscSettings.getSelectedTarget();
                cmdExt.platform = page_RtscSettings.getSelectedPlatform();
                cmdExt.buildProfile = page_RtscSettings.getSelectedBuildProfile();
                cmdExt.setXDCPath(page_RtscSettings.getSelectedXDCPath());
                cmdExt.setExpandedRepositories(page_RtscSettings.getExpandedRepositories());
                // Configuration-only is set only on this path, because opaque templates are always
                // RTSC applications.
                cmdExt.isConfigurationOnly = isRTSCTemplate_ConfigurationOnly();
                cmd.addExtension(cmdExt);
                cmd.setProducts(page_RtscSettings.getSelectedProducts());
                XDCInitializerCommand.setRawRTSCPlatform(page_RtscSettings.getSelectedPlatform(false), cmd.getData());
            }
        } else if (selectedBIOS5Template != null) {
            
            // For BIOS 5 templates, only the highest available DSP/BIOS tool version is recorded
            // in the command.
            DSPBIOSProjectModificationCommandExtension cmdExt = new DSPBIOSProjectModificationCommandExtension();
            cmdExt.biosVersion = DSPBIOSToolDiscoveryManager.getHighestAvailableToolVersion();
            cmd.addExtension(cmdExt);
        }
    }
    
    private boolean isRTSCTemplate_Application() {
        if (selectedRTSCTemplate != null &&
            selectedRTSCTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_APPLICATION)
            return true;
        return false;
    }
    
    private boolean isRTSCTemplate_ConfigurationOnly() {
        if (selectedRTSCTemplate != null &&
            selectedRTSCTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_CONFIGURATION)
            return true;
        return false;
    }
    
    private boolean isRTSCTemplate_OpaqueHybrid() {
        // isOpaque is consulted only for RTSC applications, so opaque configuration templates
        // still get a settings page.
        if (isRTSCTemplate_Application() && selectedRTSCTemplate.isOpaque())
            return true;
        return false;
    }
    
    private static boolean isBIOS5Enabled(ProjectTemplateReference selectedTemplate) {
        
        if (selectedTemplate == null)
            return false;
        // A template with any other output type leaves both selection fields null, so
        // captureUserInput adds no extension.
        if (selectedTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__BIOS5_APPLICATION)
            return true;
        
        return false;
    }
    
    private static boolean isRTSCEnabled(ProjectTemplateReference selectedTemplate) {
        
        if (selectedTemplate == null)
            return false;
        if (selectedTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_APPLICATION ||
            selectedTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_CONFIGURATION)
            return true;
        
        return false;
    }
    
    private IInjectedPageSite page;
    private ProjectTemplateReference currentTemplate;
    /**
     * Wrapper for the current selection when it is an RTSC application or configuration template,
     * otherwise null.
     */
    private RTSCProjectTemplateReference selectedRTSCTemplate;
    /**
     * BIOS 5 templates are wrapped in the same reference type, but captureUserInput only checks
     * whether this field is null.
     */
    private RTSCProjectTemplateReference selectedBIOS5Template;
    
    private RTSCSettingsPage page_RtscSettings;
    /**
     * Handle returned by the site for the injected settings page; it is needed to remove that page
     * later.
     */
    private IInjectedPage injectedPage;
}
