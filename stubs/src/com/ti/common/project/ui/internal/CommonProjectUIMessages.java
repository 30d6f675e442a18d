/* Stand-in for the host IDE framework's project UI message bundle
 * (com.ti.common.project.ui.internal.CommonProjectUIMessages); texts in messages.properties beside it.
 */
package com.ti.common.project.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Project UI texts.
 */
public class CommonProjectUIMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ti.common.project.ui.internal.messages"; //$NON-NLS-1$

    public static String summaryDialog_title;
    public static String summaryDialog_msg_projectImport;
    public static String summaryDialog_msg_projectModification;
    public static String summaryDialog_msg_general;
    public static String productsPreferencePage_discoverOnStartup;
    public static String configurationPropertiesPage_error_savingGeneral;

    public static String productSelectionDialog_note;
    public static String productSelectionDialog_lbl_productType;
    public static String productSelectionDialog_lbl_version;
    public static String productSelectionDialog_msg_alreadySelected;

    public static String productDetailsDialog_title;
    public static String productDetailsDialog_lbl_productType;
    public static String productDetailsDialog_lbl_version;
    public static String productDetailsDialog_lbl_location;

    public static String buildToolsPreferencePage_dlg_addToDiscoveryPath_title;

    static {
        NLS.initializeMessages(BUNDLE_NAME, CommonProjectUIMessages.class);
    }

    private CommonProjectUIMessages() {
    }
}
