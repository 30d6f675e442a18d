/* Stand-in for the host IDE framework's common UI message bundle
 * (com.ti.common.ui.internal.CommonUIMessages); texts in messages.properties beside it.
 */
package com.ti.common.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Common UI texts.
 */
public class CommonUIMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ti.common.ui.internal.messages"; //$NON-NLS-1$

    public static String btnAdd_label;
    public static String btnEdit_label;
    public static String btnRemove_label;
    public static String btnUp_label;
    public static String btnDown_label;
    public static String btnDetails_label;
    public static String btnSelectAll_label;
    public static String btnDeselectAll_label;
    public static String messageBox_summaryTitle;
    public static String messageBox_summaryMessage;
    public static String restartDialog_title;
    public static String restartDialog_msg_default;
    public static String restartDialog_question;

    static {
        NLS.initializeMessages(BUNDLE_NAME, CommonUIMessages.class);
    }

    private CommonUIMessages() {
    }
}
