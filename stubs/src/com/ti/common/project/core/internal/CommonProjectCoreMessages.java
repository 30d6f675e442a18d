/* Stand-in for the host IDE framework's NLS messages of the project core
 * (com.ti.common.project.core.internal.CommonProjectCoreMessages); texts in messages.properties
 * next to this class. */
package com.ti.common.project.core.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the project core.
 */
public class CommonProjectCoreMessages extends NLS {
    private static final String BUNDLE_NAME = "com.ti.common.project.core.internal.messages"; //$NON-NLS-1$

    public static String reason_seeDetailsBelow;
    public static String productVariableListDecorator_contributedByProduct;
    public static String projectModificationService_task;
    public static String projectModificationService_noProject;
    public static String projectModificationService_extensionFailed;

    static {
        NLS.initializeMessages(BUNDLE_NAME, CommonProjectCoreMessages.class);
    }

    private CommonProjectCoreMessages() {
    }
}
