/* Stand-in for the host IDE framework's core plug-in class (com.ti.common.core.internal
 * .CommonCorePlugin): the IDE services that tell which projects the IDE handles, the run mode of
 * the IDE and a content-type check of file names. */
package com.ti.common.core.internal;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.PlatformUI;

/**
 * The core services of the host IDE.
 */
public final class CommonCorePlugin {
    /** System property that puts the IDE in test mode when it is {@code true}. */
    public static final String TEST_MODE_PROPERTY = "rtsc.testMode"; //$NON-NLS-1$

    private static final CommonCorePlugin INSTANCE = new CommonCorePlugin();

    private final IDEServices ideServices = new IDEServices();

    private CommonCorePlugin() {
    }

    public static CommonCorePlugin getDefault() {
        return INSTANCE;
    }

    public IDEServices getIDEServices() {
        return ideServices;
    }

    /**
     * @return whether the IDE runs without a workbench
     */
    public static boolean inHeadlessMode() {
        return !PlatformUI.isWorkbenchRunning();
    }

    /**
     * @return whether the system property {@value #TEST_MODE_PROPERTY} is {@code true}
     */
    public static boolean inTestMode() {
        return Boolean.getBoolean(TEST_MODE_PROPERTY);
    }

    /**
     * @return whether a content type of the file name is, or is a kind of, the given content type
     */
    public static boolean isFileOfContentType(String fileName, String contentTypeId) throws CoreException {
        IContentType contentType = Platform.getContentTypeManager().getContentType(contentTypeId);
        if (contentType == null || fileName == null)
            return false;
        for (IContentType fileContentType : Platform.getContentTypeManager().findContentTypesFor(fileName)) {
            if (fileContentType.isKindOf(contentType))
                return true;
        }
        return false;
    }

    /**
     * Services of the IDE.
     */
    public static final class IDEServices {
        IDEServices() {
        }

        /**
         * @return whether the project is one that the IDE builds: an accessible project with
         *         managed build info
         */
        public boolean handlesProject(IProject project) {
            return ManagedBuildManager.getBuildInfo(project) != null;
        }
    }
}
