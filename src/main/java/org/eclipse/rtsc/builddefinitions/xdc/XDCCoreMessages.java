package org.eclipse.rtsc.builddefinitions.xdc;

import org.eclipse.osgi.util.NLS;

/**
 * Provide i18n messages of the XDC build definitions from external resource.
 */
public class XDCCoreMessages extends NLS {

    /** The messages.properties file in this package. */
    private static final String BUNDLE_NAME = "org.eclipse.rtsc.builddefinitions.xdc.messages"; //$NON-NLS-1$

    /*
     * Errors of the RTSC settings of a build configuration. The texts are shown as they are, they
     * are not formatted with arguments.
     */
    public static String configurationPropertiesPage_error_noTools;
    public static String configurationPropertiesPage_error_noTarget;
    public static String configurationPropertiesPage_error_noTarget__3_30;
    public static String configurationPropertiesPage_error_selectPlatform;
    public static String configurationPropertiesPage_error_noPlatform;
    public static String configurationPropertiesPage_error_selectBuildProfile;

    /** Error of a project modification; {0} is the name of the build configuration. */
    public static String xdcProjectModification_error_noXDCTool;

    static {
        NLS.initializeMessages(BUNDLE_NAME, XDCCoreMessages.class);
    }

    private XDCCoreMessages() {
    }
}
