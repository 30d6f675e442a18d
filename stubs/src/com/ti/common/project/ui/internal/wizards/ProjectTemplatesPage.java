/*
 * Stand-in for the templates page of the host IDE's new-project wizard. It takes a project name and
 * a device, lists the project templates of the installed products (groups and templates), hosts
 * every templates-page contribution registered at the extension point
 * com.ti.common.stubs.projectTemplatesPageContributions (<contribution class="..."/>) and shows the
 * pages that they inject.
 */
package com.ti.common.project.ui.internal.wizards;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ProjectTemplatesPage extends WizardPage implements IInjectedPageSite {

    /** The extension point where templates-page contributions are registered. */
    public static final String EXTENSION_POINT = "com.ti.common.stubs.projectTemplatesPageContributions"; //$NON-NLS-1$

    /** Parent key of the top-level groups and templates. */
    private static final Object ROOT = new Object();

    private final Map<Object, List<Object>> templateTree = new IdentityHashMap<Object, List<Object>>();
    private final List<IProjectTemplatesPageContribution> contributions = new ArrayList<IProjectTemplatesPageContribution>();
    private final Map<IInjectedPage, TabItem> injectedPages = new LinkedHashMap<IInjectedPage, TabItem>();
    private Text txtProjectName;
    private Text txtDeviceId;
    private TreeViewer treeTemplates;
    private TabFolder tabFolder;
    private ProjectTemplateReference selectedTemplate;

    public ProjectTemplatesPage() {
        super("templates"); //$NON-NLS-1$
        setTitle("New Project"); //$NON-NLS-1$
        setDescription("Create a project from a template."); //$NON-NLS-1$
        setPageComplete(false);
    }

    public String getProjectName() {
        return this.txtProjectName.getText().trim();
    }

    public String getDeviceId() {
        return this.txtDeviceId.getText().trim();
    }

    public ProjectTemplateReference getSelectedTemplate() {
        return this.selectedTemplate;
    }

    public List<IProjectTemplatesPageContribution> getContributions() {
        return this.contributions;
    }

    public List<IInjectedPage> getInjectedPages() {
        return new ArrayList<IInjectedPage>(this.injectedPages.keySet());
    }

    /** Returns the top-level groups and templates, or the children of a group. */
    public List<Object> getTemplateChildren(Object parent) {
        List<Object> children = this.templateTree.get(parent == null ? ROOT : parent);
        return (children != null) ? children : Collections.emptyList();
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        new Label(composite, SWT.NONE).setText("Project name:"); //$NON-NLS-1$
        this.txtProjectName = new Text(composite, SWT.BORDER);
        this.txtProjectName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(composite, SWT.NONE).setText("Device:"); //$NON-NLS-1$
        this.txtDeviceId = new Text(composite, SWT.BORDER);
        this.txtDeviceId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label lblTemplates = new Label(composite, SWT.NONE);
        lblTemplates.setText("Templates:"); //$NON-NLS-1$
        lblTemplates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        this.treeTemplates = new TreeViewer(composite, SWT.BORDER | SWT.SINGLE);
        GridData gdTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gdTree.heightHint = 150;
        this.treeTemplates.getControl().setLayoutData(gdTree);
        this.treeTemplates.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return getTemplateChildren(null).toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                return getTemplateChildren(element).toArray();
            }

            @Override
            public boolean hasChildren(Object element) {
                return !getTemplateChildren(element).isEmpty();
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }
        });
        this.treeTemplates.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof ProjectTemplateGroup)
                    return ((ProjectTemplateGroup) element).getName();
                return ((ProjectTemplateReference) element).getName();
            }

            @Override
            public Image getImage(Object element) {
                return PlatformUI.getWorkbench().getSharedImages().getImage(
                        element instanceof ProjectTemplateGroup ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
            }
        });

        this.tabFolder = new TabFolder(composite, SWT.NONE);
        this.tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        setControl(composite);

        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                IProjectTemplatesPageContribution contribution = (IProjectTemplatesPageContribution) element.createExecutableExtension("class"); //$NON-NLS-1$
                contribution.init(this);
                this.contributions.add(contribution);
            } catch (CoreException e) {
                Platform.getLog(ProjectTemplatesPage.class).log(e.getStatus());
            }
        }

        loadTemplates();
        this.treeTemplates.setInput(this.templateTree);
        this.treeTemplates.expandAll();

        this.txtProjectName.addModifyListener(e -> synchronizeInjectedPages());
        this.txtDeviceId.addModifyListener(e -> synchronizeInjectedPages());
        this.treeTemplates.addSelectionChangedListener(e -> {
            Object element = this.treeTemplates.getStructuredSelection().getFirstElement();
            selectTemplate(element instanceof ProjectTemplateReference ? (ProjectTemplateReference) element : null);
        });
        updatePageState();
    }

    private void loadTemplates() {
        this.templateTree.clear();
        ProjectTemplateCollection templates = CommonProjectCorePlugin.getDefault().getProjectTemplates(getProjectAttributes(), false, false);
        templates.accept(new ProjectTemplateCollection.IProjectTemplateCollectionVisitor() {
            @Override
            public boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup) {
                addTemplateChild(parentGroup, group);
                return true;
            }

            @Override
            public boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup) {
                addTemplateChild(parentGroup, template);
                return true;
            }
        });
    }

    private void addTemplateChild(Object parent, Object child) {
        this.templateTree.computeIfAbsent(parent == null ? ROOT : parent, key -> new ArrayList<Object>()).add(child);
    }

    /** Tells every contribution about the selected template (null when none is selected). */
    public void selectTemplate(ProjectTemplateReference template) {
        this.selectedTemplate = template;
        for (IProjectTemplatesPageContribution contribution : this.contributions) {
            contribution.handleTemplateSelection(template);
        }
        updatePageState();
    }

    private void synchronizeInjectedPages() {
        for (IInjectedPage page : getInjectedPages()) {
            page.synchronize();
        }
        updatePageState();
    }

    @Override
    public IInjectedPage addInjectedPage(IInjectedPage page) {
        TabItem item = new TabItem(this.tabFolder, SWT.NONE);
        item.setText(page.getShortName());
        item.setImage(page.getImage());
        item.setToolTipText(page.getDescription());
        item.setControl(page.createControls(this.tabFolder));
        this.injectedPages.put(page, item);
        page.initializeControls();
        this.tabFolder.setSelection(item);
        // grow the wizard's shell so that the injected page fits
        Shell shell = getShell();
        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        shell.setSize(Math.max(size.x, shell.getSize().x), Math.max(size.y, shell.getSize().y));
        ((Composite) getControl()).layout(true, true);
        updatePageState();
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
        updatePageState();
    }

    @Override
    public void refreshSite() {
        updatePageState();
    }

    @Override
    public ProjectAttributes getProjectAttributes() {
        ProjectAttributes attributes = new ProjectAttributes();
        attributes.projectName = getProjectName();
        attributes.deviceId = getDeviceId();
        return attributes;
    }

    /**
     * The page is complete with a valid new project name, a selected template, and complete
     * contributions and injected pages. The first error, warning or information message is shown.
     */
    private void updatePageState() {
        String error = null;
        String warning = null;
        String info = null;
        boolean complete = this.selectedTemplate != null;

        String name = getProjectName();
        if (name.isEmpty()) {
            complete = false;
        } else {
            IStatus nameStatus = ResourcesPlugin.getWorkspace().validateName(name, IResource.PROJECT);
            if (!nameStatus.isOK())
                error = nameStatus.getMessage();
            else if (ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists())
                error = "A project with this name already exists."; //$NON-NLS-1$
        }

        for (IProjectTemplatesPageContribution contribution : this.contributions) {
            complete = contribution.isDataComplete() && complete;
            if (error == null)
                error = contribution.getErrorMessage();
            if (warning == null)
                warning = contribution.getWarningMessage();
            if (info == null)
                info = contribution.getInfoMessage();
        }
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
        else if (info != null)
            setMessage(info, IMessageProvider.INFORMATION);
        else
            setMessage(name.isEmpty() ? "Enter a project name." : this.selectedTemplate == null ? "Select a template." : null); //$NON-NLS-1$ //$NON-NLS-2$
        setPageComplete(complete && error == null);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        for (IProjectTemplatesPageContribution contribution : this.contributions) {
            contribution.setVisible(visible);
        }
        for (IInjectedPage page : getInjectedPages()) {
            page.setVisible(visible);
        }
    }

    @Override
    public void dispose() {
        for (IProjectTemplatesPageContribution contribution : this.contributions) {
            contribution.dispose();
        }
        this.contributions.clear();
        super.dispose();
    }
}
