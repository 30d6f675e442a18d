/*
 * Reacts to template selections on a host templates page. For an RTSC application or configuration
 * template, it wraps the template and, unless the template is an opaque application, builds an
 * RTSCSettingsPage prefilled from it and injects that page into the host. BIOS 5 templates are
 * only recorded. captureUserInput later adds an XDC extension to the modification command, filled
 * from the template (opaque) or from the settings page, or adds a DSP/BIOS extension. init must
 * run before handleTemplateSelection or dispose, because both use the host site.
 */
package org.eclipse.rtsc.xdctools.project.ui.wizards;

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

/**
 * Handles the scenario of creating an RTSC/BIOS 5 project from a standard IDE
 * template.
 */
public class ProjectTemplatesPageContribution implements IProjectTemplatesPageContribution {
	/**
	 * Host site set by init; used to add and remove the injected settings page.
	 */
	private IInjectedPageSite page;
	/**
	 * Last template passed in, compared by identity to skip repeated selections.
	 */
	private ProjectTemplateReference currentTemplate;
	/**
	 * At most one of these two wrappers is non-null; both are reset on every new selection.
	 */
	private RTSCProjectTemplateReference selectedRTSCTemplate;
	private RTSCProjectTemplateReference selectedBIOS5Template;
	/**
	 * The settings page and its injected handle exist only for non-opaque RTSC templates.
	 */
	private RTSCSettingsPage page_RtscSettings;
	private IInjectedPage injectedPage;
	
	public void init(IInjectedPageSite templatesPage) {
		this.page = templatesPage;
	}
	
	@Override
	public void dispose() {
		// The page is removed from the host before it is disposed, and both fields are nulled so a
		// later call does nothing.
		if (injectedPage != null) {
			page.removeInjectedPage(injectedPage);
			injectedPage = null;
		}
		if (page_RtscSettings != null) {
			page_RtscSettings.dispose();
			page_RtscSettings = null;
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		// nothing to do
	}
	
	@Override
	public void handleTemplateSelection(ProjectTemplateReference template) {
		// A repeated null selection still falls through, so clearing the selection always resets
		// the state.
		if (template != null && currentTemplate == template) {
			// Same template selected again; nothing to update.
			return;
		}
		currentTemplate = template;
		
		if (injectedPage != null) {
			page.removeInjectedPage(injectedPage);
			injectedPage = null;
		}
		if (page_RtscSettings != null) {
			page_RtscSettings.dispose();
			page_RtscSettings = null;
		}
		selectedRTSCTemplate = null;
		selectedBIOS5Template = null;
		
		// RTSC output types are tested first; BIOS 5 applies only otherwise.
		if (isRTSCEnabled(template)) {
			selectedRTSCTemplate = new RTSCProjectTemplateReference(template); 
			
			// An opaque application gets no settings page; its values come straight from the
			// template in captureUserInput.
			if (!isRTSCTemplate_OpaqueHybrid()) {
				page_RtscSettings = new RTSCSettingsPage(page, RTSCSettingsPage.Mode.WIZARD); 
				// The page is prefilled before it is handed to the host.
				initializeRTSCSettingsPage(page_RtscSettings);
				injectedPage = page.addInjectedPage(page_RtscSettings);
			}
		} else if (isBIOS5Enabled(template)) {
			selectedBIOS5Template = new RTSCProjectTemplateReference(template);
		}
	}
	
	/**
	 * Initializes the page with information retrieved from the project template.
	 */
	protected void initializeRTSCSettingsPage(RTSCSettingsPage page) {
		if (selectedRTSCTemplate == null) { return; }
		
		page.setSelectedXDCVersion(selectedRTSCTemplate.getXDCtoolsVersion());
		page.setSelectedTarget(selectedRTSCTemplate.getTarget());
		// Both the resolved and the raw platform are passed, so the page keeps the template's raw
		// form.
		page.setSelectedPlatform(selectedRTSCTemplate.getPlatform(), selectedRTSCTemplate.getRawPlatform());
		page.setSelectedBuildProfile(selectedRTSCTemplate.getBuildProfile());
		page.setSelectedProducts(selectedRTSCTemplate.getProducts());
		page.setSelectedXDCPath(selectedRTSCTemplate.getXDCPath());
	}
	
	@Override
	public boolean isDataComplete() {
		// This contribution never blocks completion or reports messages.
		return true;
	}
	
	@Override
	public String getErrorMessage() {
		return null;
	}
	
	@Override
	public String getWarningMessage() {
		return null;
	}
	
	@Override
	public String getInfoMessage() {
		return null;
	}

	@Override
	public void captureUserInput(IProjectModificationCommand cmd) {
		// Nothing is added when no RTSC or BIOS 5 template is selected.
		if (selectedRTSCTemplate != null) {
			if (isRTSCTemplate_OpaqueHybrid()) {
				XDCProjectModificationCommandExtension cmdExt = new XDCProjectModificationCommandExtension(cmd);
				// The opaque path uses the highest available XDCtools version; the template's own
				// version is not read here.
				cmdExt.xdcVersion = XDCToolDiscoveryManager.getHighestAvailableVersion();
				cmdExt.target = selectedRTSCTemplate.getTarget();
				cmdExt.platform = selectedRTSCTemplate.getPlatform();
				cmdExt.buildProfile = selectedRTSCTemplate.getBuildProfile();
				cmd.setProducts(selectedRTSCTemplate.getProducts());
				cmdExt.setXDCPath(selectedRTSCTemplate.getXDCPath());
				cmd.addExtension(cmdExt);
				XDCInitializerCommand.setRawRTSCPlatform(selectedRTSCTemplate.getRawPlatform(), cmd.getData());
			} else {
				XDCProjectModificationCommandExtension cmdExt = new XDCProjectModificationCommandExtension(cmd);
				// page_RtscSettings is non-null here, because every non-opaque RTSC selection
				// creates it.
				cmdExt.xdcVersion = page_RtscSettings.getSelectedXDCVersion();
				cmdExt.target = page_RtscSettings.getSelectedTarget();
				cmdExt.platform = page_RtscSettings.getSelectedPlatform();
				cmdExt.buildProfile = page_RtscSettings.getSelectedBuildProfile();
				cmd.setProducts(page_RtscSettings.getSelectedProducts());
				cmdExt.setXDCPath(page_RtscSettings.getSelectedXDCPath());
				cmdExt.setExpandedRepositories(page_RtscSettings.getExpandedRepositories());
				// The configuration-only flag is set only on this path; opaque templates are
				// always applications.
				cmdExt.isConfigurationOnly = isRTSCTemplate_ConfigurationOnly();
				cmd.addExtension(cmdExt);
				XDCInitializerCommand.setRawRTSCPlatform(page_RtscSettings.getSelectedPlatform(false), cmd.getData());
			}
		} else if (selectedBIOS5Template != null) {
			DSPBIOSProjectModificationCommandExtension cmdExt = new DSPBIOSProjectModificationCommandExtension(); 
			// The BIOS 5 path records only the highest available DSP/BIOS version.
			cmdExt.biosVersion = DSPBIOSToolDiscoveryManager.getHighestAvailableToolVersion();
			cmd.addExtension(cmdExt);
		}
	}
	
	private boolean isRTSCTemplate_Application() {
		if (selectedRTSCTemplate != null && selectedRTSCTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_APPLICATION) { return true; }
		return false;
	}
	
	private boolean isRTSCTemplate_ConfigurationOnly() {
		if (selectedRTSCTemplate != null && selectedRTSCTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_CONFIGURATION) { return true; }
		return false;
	}
	
	private boolean isRTSCTemplate_OpaqueHybrid() {
		// Opacity counts only for application output, so configuration templates are never treated
		// as opaque hybrids.
		if (isRTSCTemplate_Application()) {
			if (selectedRTSCTemplate.isOpaque()) return true;
		}
		return false;
	}
	
	/**
	 * A null template is treated as neither BIOS 5 nor RTSC.
	 */
	private static boolean isBIOS5Enabled(ProjectTemplateReference selectedTemplate) {
		if (selectedTemplate == null) return false;
		if (selectedTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__BIOS5_APPLICATION) return true;
		return false;
	}
	
	private static boolean isRTSCEnabled(ProjectTemplateReference selectedTemplate) {
		if (selectedTemplate == null) return false;
		if (selectedTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_APPLICATION ||
			selectedTemplate.getOutputType() == RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_CONFIGURATION) return true;
		return false;
	}

}
