package org.eclipse.rtsc.project.ui;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IEditorAssociationOverride;
import org.eclipse.ui.part.FileEditorInput;

/**
 *  Customizes the editor to use to open configuro scripts to be the RTSC CFG Editor,
 *  if the project settings request it or the active build configuration has the required product.
 */
public class RTSCEditorAssociationOverride implements IEditorAssociationOverride {

    /**
     * @see {@link IEditorAssociationOverride#overrideDefaultEditor(IEditorInput, IContentType, IEditorDescriptor)}
     */
    @Override
    public IEditorDescriptor overrideDefaultEditor(IEditorInput input, IContentType contentType, IEditorDescriptor editorDescriptor) {
        // Only configuro scripts are affected. Any other content type, or an unknown one, keeps
        // the editor the workbench chose.
        if ((contentType == null) || !contentType.getId().equals("org.eclipse.rtsc.xdctools.managedbuild.core.configuroScriptFile")) { //$NON-NLS-1$
            return editorDescriptor;
        } else if (!(input instanceof FileEditorInput)) {
            // A workspace file is needed to read its stored editor property and its project's
            // settings, so other inputs pass through unchanged.
            return editorDescriptor;
        }

        /* Make sure this file hasn't already been associated with an editor */
        IFile file = ((FileEditorInput)input).getFile();
        IProject project = file.getProject();
        try {
            // A non-null value means an editor was chosen explicitly for this file, and that
            // choice wins over the project rule below. If the property cannot be read, the file is
            // treated as having no stored choice.
            String pref = file.getPersistentProperty(IDE.EDITOR_KEY);
            if (pref != null) {
                return editorDescriptor;
            }
        }
        catch (CoreException cx) {}

        /*
         * See if the useXGCONFEditor property has been overridden for the file's project.
         * If not, check the active build configuration.
         */
        boolean useXGCONFEditor = false;
        @SuppressWarnings("unchecked")
        Map<String, Object> properties = CTIProjectCoreUtils.getProjectSettingsManager().getTemplateProperties(project);
        // When present, the project setting alone decides, even when it is "false". Any text other
        // than "true" (ignoring case) parses as false.
        String prop_useXGCONFEditor = (String)properties.get("rtsc.useXGCONFEditor"); //$NON-NLS-1$
        if (prop_useXGCONFEditor != null) {
            useXGCONFEditor = Boolean.parseBoolean(prop_useXGCONFEditor);
        }
        else {
            // check if the product has been configured in the active build configuration
            IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
            // With no project setting, the editor switches only when the active configuration has
            // the "com.devkits" product.
            if ((configuration != null) && (CTIProjectCoreUtils.getConfigurationSettings(configuration).getProduct("com.devkits") != null)) { //$NON-NLS-1$
                useXGCONFEditor = true;
            }
        }

        if (useXGCONFEditor) {
            // findEditor returns null when no editor with this id is registered, and that null is
            // returned in place of the default.
            editorDescriptor = PlatformUI.getWorkbench().getEditorRegistry().findEditor("org.eclipse.rtsc.xdctools.cfgEditor"); //$NON-NLS-1$
        }

        return editorDescriptor;
    }

    /**
     * Unused, returns the supplied editor descriptor
     * @see {@link IEditorAssociationOverride#overrideDefaultEditor(String, IContentType, IEditorDescriptor)}
     */
    @Override
    public IEditorDescriptor overrideDefaultEditor(String fileName, IContentType contentType, IEditorDescriptor editorDescriptor) {
        return editorDescriptor;
    }

    /**
     * Unused, returns the supplied editor descriptor array
     * @see {@link IEditorAssociationOverride#overrideEditors(IEditorInput, IContentType, IEditorDescriptor[])}
     */
    @Override
    public IEditorDescriptor[] overrideEditors(IEditorInput input, IContentType contentType, IEditorDescriptor[] editorDescriptors) {
        return editorDescriptors;
    }

    /**
     * Unused, returns the supplied editor descriptor array
     * @see {@link IEditorAssociationOverride#overrideEditors(String, IContentType, IEditorDescriptor[])}
     */
    @Override
    public IEditorDescriptor[] overrideEditors(String fileName, IContentType contentType, IEditorDescriptor[] editorDescriptors) {
        return editorDescriptors;
    }
}
