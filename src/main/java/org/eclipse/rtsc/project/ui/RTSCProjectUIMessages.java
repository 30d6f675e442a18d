/*
 * Holds the translatable UI strings as public static fields that the static initializer fills from
 * a properties bundle via NLS. Each field is matched to the key with exactly its name, so renaming
 * a field needs the same change to the key in every language file.
 */
package org.eclipse.rtsc.project.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Provide i18n messages from external resource.
 */
public class RTSCProjectUIMessages extends NLS {
    
    /**
     * The bundle base name is resolved through this class's loader; locale variants of
     * messages.properties are picked by NLS.
     */
    private static final String BUNDLE_NAME = "org.eclipse.rtsc.project.ui.messages"; //$NON-NLS-1$

	public static String configurePeripheralsAction_confirmTitle;
	/**
	 * Like every field here, it stays unset until the class is loaded, which runs the static
	 * initializer.
	 */
	public static String configurePeripheralsAction_confirmMessage;

	public static String rtscConfigurationProjectSettingsPage_name;
	public static String rtscConfigurationProjectSettingsPage_shortName;
	public static String rtscConfigurationProjectSettingsPage_description;
	
	/**
	 * Title and message for the conversion monitor's dialog; the message is passed to
	 * MessageFormat with the file name as {0} and the project name as {1}.
	 */
	public static String rtscProjectConversionMonitor_confirmTitle;
	public static String rtscProjectConversionMonitor_confirmMessage;
	
	public static String rtscSettingsPage_tok_unknown;
	public static String rtscSettingsPage_btnExpand;
	public static String rtscSettingsPage_btnExclude;
	public static String rtscSettingsPage_products;
	public static String rtscSettingsPage_repositories;
	public static String rtscSettingsPage_target;
	public static String rtscSettingsPage_platform;
	public static String rtscSettingsPage_buildProfile;
	/**
	 * Messages with placeholders must keep the argument order their callers pass to MessageFormat.
	 */
	public static String rtscSettingsPage_msg_unresolvedRepository;
	public static String rtscSettingsPage_msg_nonExistentRepository;
	public static String rtscSettingsPage_msg_preferredXDCVersionSelected;
	public static String rtscSettingsPage_msg_noPlatformsSupplied;
	public static String rtscSettingsPage_msg_targetCannotBeVerified;
	public static String rtscSettingsPage_msg_targetUnexpected;
	public static String rtscSettingsPage_msg_platformCannotBeVerified;
	
	public static String productSelectionDialog_title;
	public static String productSelectionDialog_note_add;
	public static String productSelectionDialog_note_editProduct;
	public static String productSelectionDialog_note_editRepository;
	public static String productSelectionDialog_selectProduct;
	public static String productSelectionDialog_specifyRepository;
	public static String productSelectionDialog_browseRepositoryDialog_title;
	public static String productSelectionDialog_browseRepositoryDialog_message;

	public static String rtscPreferencePage_lnk_gotoProductsPage;
	
	public static String extensionSiteDiscoveryJob_name;
	
	public static String extensionSitesPage_description;
	public static String extensionSitesPage_title;
	public static String extensionSitesPage_showNewOnly;

	public static String installExtensionSitesWizard_title;
	public static String installExtensionSitesWizard_btn_finish;
	public static String installExtensionSitesWizard_btn_cancel;
	
	public static String promptExtensionSitesJob_name;
	
	public static String extensionSiteDiscoveryManager_summaryDialog_title;
	public static String extensionSiteDiscoveryManager_summaryDialog_message;
	public static String extensionSiteDiscoveryDelegate_msg_restartRecommended;

	/**
	 * Keys here need not follow the file's grouping, since NLS matches fields to keys by name
	 * alone.
	 */
	public static String unrecognizedProductMessage_msg;
	public static String extensionSitesPage_autoDiscover;
	public static String rtscProductsPreferencePage_discoveryPath_label;
	public static String rtscProductsPreferencePage_installedProducts_label;
	public static String rtscProductsPreferencePage_addToDiscoveryPathDialog_msg;
	public static String rtscProductsPreferencePage_btn_refresh;
	public static String rtscProductsPreferencePage_dlg_installProduct_title;
	public static String rtscProductsPreferencePage_dlg_installProduct_msg;
	public static String rtscProductsPreferencePage_dlg_uninstallProduct_title;
	/**
	 * A field with no matching key gets a placeholder text in place of a real message instead of
	 * causing a failure.
	 */
	public static String rtscProductsPreferencePage_dlg_uninstallProduct_msg;
	    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, RTSCProjectUIMessages.class);
    }
}
