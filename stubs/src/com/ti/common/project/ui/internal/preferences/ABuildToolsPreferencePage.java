/* Stand-in for the host IDE framework's build tools preference page base
 * (com.ti.common.project.ui.internal.preferences.ABuildToolsPreferencePage): a discovery path list
 * (add, remove), the tree of the discovered tools with a Refresh button that rediscovers, and room
 * for the subclass's extra buttons. The discovery path belongs to the page's product provider.
 */
package com.ti.common.project.ui.internal.preferences;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page for tools found by searching a discovery path.
 */
public abstract class ABuildToolsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /** The tree of discovered tools (product types and their products). */
    protected TreeViewer treeTools;

    /** The discovery path as edited on the page. */
    private final List<IPath> discoveryPath = new ArrayList<IPath>();

    /** The provider's discovery path when the page last read or wrote it. */
    private List<IPath> knownProviderPath = new ArrayList<IPath>();

    /** Shows {@link #discoveryPath}. */
    private org.eclipse.swt.widgets.List lstDiscoveryPath;

    /**
     * Creates the page (it has no Restore Defaults button).
     */
    protected ABuildToolsPreferencePage() {
        noDefaultButton();
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    /** Returns the provider whose tools the page shows and whose discovery path it edits. */
    protected abstract ProductDiscoveryManager.IProductProvider getToolDiscoveryManager();

    /** Creates the content provider of the tools tree. */
    protected abstract ATreeContentProvider createToolsTreeContentProvider();

    /** Creates the label provider of the tools tree. */
    protected abstract ATreeLabelProvider createToolsTreeLabelProvider();

    /** Returns the label of the discovery path list. */
    protected abstract String getLabel_discoveryPath();

    /** Returns the label of the tools tree. */
    protected abstract String getLabel_discoveredTools();

    /** Returns the message of the folder dialog that adds to the discovery path. */
    protected abstract String getLabel_addToDiscoveryPathDialog_message();

    /** Returns the label of the button that rediscovers the tools. */
    protected abstract String getLabel_refreshButton();

    /**
     * Adds buttons below the Refresh button (the area has a one-column grid layout). After each
     * of them is pressed the page reads the discovery path and the tools again. Does nothing by
     * default.
     */
    protected void createExtraButtons(Composite buttonArea) {
    }

    /**
     * Returns the folder where folder dialogs start: the first existing folder of the discovery
     * path, else the user's home folder.
     */
    protected IPath getDefaultFilterDir() {
        for (IPath path : discoveryPath) {
            if (path.toFile().isDirectory()) {
                return path;
            }
        }
        return new Path(System.getProperty("user.home")); //$NON-NLS-1$
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        cmp.setLayout(gl);
        cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label lblPath = new Label(cmp, SWT.NONE);
        lblPath.setText(getLabel_discoveryPath());
        lblPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        lstDiscoveryPath = new org.eclipse.swt.widgets.List(cmp, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gdPath = new GridData(SWT.FILL, SWT.FILL, true, false);
        gdPath.heightHint = lstDiscoveryPath.getItemHeight() * 4;
        gdPath.widthHint = convertWidthInCharsToPixels(50);
        lstDiscoveryPath.setLayoutData(gdPath);

        Composite pathButtons = createButtonArea(cmp);
        createButton(pathButtons, CommonUIMessages.btnAdd_label).addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addToDiscoveryPath();
            }
        });
        final Button btnRemove = createButton(pathButtons, CommonUIMessages.btnRemove_label);
        btnRemove.setEnabled(false);
        btnRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int[] selection = lstDiscoveryPath.getSelectionIndices();
                for (int i = selection.length - 1; i >= 0; i--) {
                    discoveryPath.remove(selection[i]);
                }
                updatePathList();
                btnRemove.setEnabled(false);
            }
        });
        lstDiscoveryPath.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                btnRemove.setEnabled(lstDiscoveryPath.getSelectionCount() > 0);
            }
        });

        Label lblTools = new Label(cmp, SWT.NONE);
        lblTools.setText(getLabel_discoveredTools());
        GridData gdLblTools = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gdLblTools.verticalIndent = convertHeightInCharsToPixels(1) / 2;
        lblTools.setLayoutData(gdLblTools);

        treeTools = new TreeViewer(cmp, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gdTools = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdTools.heightHint = convertHeightInCharsToPixels(12);
        gdTools.widthHint = convertWidthInCharsToPixels(50);
        treeTools.getControl().setLayoutData(gdTools);
        treeTools.setContentProvider(createToolsTreeContentProvider());
        treeTools.setLabelProvider(new DelegatingStyledCellLabelProvider(createToolsTreeLabelProvider()));

        Composite toolButtons = createButtonArea(cmp);
        createButton(toolButtons, getLabel_refreshButton()).addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
                    @Override
                    public void run() {
                        applyDiscoveryPath();
                    }
                });
                refreshTools();
            }
        });
        int ownButtons = toolButtons.getChildren().length;
        createExtraButtons(toolButtons);
        // The extra buttons may install or remove tools (and change the discovery path), so the
        // page reads both again after each of them; this listener runs after the subclass's own.
        Control[] children = toolButtons.getChildren();
        for (int i = ownButtons; i < children.length; i++) {
            if (children[i] instanceof Button) {
                ((Button) children[i]).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        synchronizeWithProvider();
                    }
                });
            }
        }

        knownProviderPath = new ArrayList<IPath>(getToolDiscoveryManager().getDiscoveryPath());
        discoveryPath.addAll(knownProviderPath);
        updatePathList();
        treeTools.setInput(getToolDiscoveryManager());
        treeTools.expandAll();
        return cmp;
    }

    /**
     * Stores the edited discovery path (rediscovering the tools) if it changed.
     */
    @Override
    public boolean performOk() {
        if (!discoveryPath.equals(getToolDiscoveryManager().getDiscoveryPath())) {
            applyDiscoveryPath();
            if (treeTools != null && !treeTools.getControl().isDisposed()) {
                refreshTools();
            }
        }
        return true;
    }

    /** Gives the edited discovery path to the provider and rediscovers the tools. */
    private void applyDiscoveryPath() {
        ProductDiscoveryManager.IProductProvider provider = getToolDiscoveryManager();
        if (!discoveryPath.equals(provider.getDiscoveryPath())) {
            provider.setDiscoveryPath(new ArrayList<IPath>(discoveryPath));
        } else {
            provider.rediscover();
        }
        knownProviderPath = new ArrayList<IPath>(provider.getDiscoveryPath());
    }

    /**
     * Takes over the changes that others made to the provider's discovery path since the page
     * last read it (keeping the page's own edits), and shows the current tools.
     */
    private void synchronizeWithProvider() {
        if (treeTools.getControl().isDisposed()) {
            return;
        }
        List<IPath> current = getToolDiscoveryManager().getDiscoveryPath();
        if (!current.equals(knownProviderPath)) {
            for (IPath path : knownProviderPath) {
                if (!current.contains(path)) {
                    discoveryPath.remove(path);
                }
            }
            for (IPath path : current) {
                if (!knownProviderPath.contains(path) && !discoveryPath.contains(path)) {
                    discoveryPath.add(path);
                }
            }
            knownProviderPath = new ArrayList<IPath>(current);
            updatePathList();
        }
        refreshTools();
    }

    /** Asks for a folder and adds it to the edited discovery path. */
    private void addToDiscoveryPath() {
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setText(CommonProjectUIMessages.buildToolsPreferencePage_dlg_addToDiscoveryPath_title);
        dialog.setMessage(getLabel_addToDiscoveryPathDialog_message());
        dialog.setFilterPath(getDefaultFilterDir().toOSString());
        String dir = dialog.open();
        if (dir == null) {
            return;
        }
        IPath path = new Path(new File(dir).getAbsolutePath());
        if (!discoveryPath.contains(path)) {
            discoveryPath.add(path);
            updatePathList();
        }
    }

    private void updatePathList() {
        lstDiscoveryPath.removeAll();
        for (IPath path : discoveryPath) {
            lstDiscoveryPath.add(path.toOSString());
        }
    }

    private void refreshTools() {
        treeTools.refresh();
        treeTools.expandAll();
    }

    private static Composite createButtonArea(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        area.setLayout(gl);
        area.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        return area;
    }

    private static Button createButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd.widthHint = CommonUIUtil.computeWidthHint(button);
        button.setLayoutData(gd);
        return button;
    }

    /**
     * Content of the tools tree: the provider's product types, each with its products.
     */
    protected abstract static class ATreeContentProvider implements ITreeContentProvider {

        /** The page showing the tree. */
        protected final ABuildToolsPreferencePage page;

        /**
         * @param page
         *            The page showing the tree.
         */
        public ATreeContentProvider(ABuildToolsPreferencePage page) {
            this.page = page;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            return page.getToolDiscoveryManager().getProductTypes().toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            if (element instanceof IProductType) {
                return page.getToolDiscoveryManager().getProducts((IProductType) element).toArray();
            }
            return new Object[0];
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof IProductType && !page.getToolDiscoveryManager().getProducts((IProductType) element).isEmpty();
        }

        @Override
        public Object getParent(Object element) {
            return element instanceof IProduct ? ((IProduct) element).getType() : null;
        }
    }

    /**
     * Labels of the tools tree: a product type shows its name; a product its version (after its
     * type name, if asked) and its location.
     */
    protected abstract static class ATreeLabelProvider extends LabelProvider implements IStyledLabelProvider {

        /** The page showing the tree. */
        protected final ABuildToolsPreferencePage page;

        /** Whether a product's label starts with its type's name. */
        private final boolean showTypeName;

        /**
         * @param page
         *            The page showing the tree.
         * @param showTypeName
         *            Whether a product's label starts with its type's name.
         */
        public ATreeLabelProvider(ABuildToolsPreferencePage page, boolean showTypeName) {
            this.page = page;
            this.showTypeName = showTypeName;
        }

        @Override
        public StyledString getStyledText(Object element) {
            if (element instanceof IProductType) {
                return new StyledString(((IProductType) element).getName());
            }
            if (element instanceof IProduct) {
                IProduct product = (IProduct) element;
                StyledString text = new StyledString();
                if (showTypeName && product.getType() != null) {
                    text.append(product.getType().getName()).append(' ');
                }
                text.append(product.getVersion().toDisplayString());
                if (product.getLocation() != null) {
                    text.append("  [" + product.getLocation().toOSString() + "]", StyledString.DECORATIONS_STYLER); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return text;
            }
            return new StyledString(element != null ? element.toString() : ""); //$NON-NLS-1$
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof IProductType) {
                return CommonProjectUIImages.getImage("icons/obj16/productType.gif"); //$NON-NLS-1$
            }
            if (element instanceof IProduct) {
                return CommonProjectUIImages.getImage("icons/obj16/product.gif"); //$NON-NLS-1$
            }
            return null;
        }

        @Override
        public String getText(Object element) {
            return getStyledText(element).getString();
        }
    }
}
