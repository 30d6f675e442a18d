/*
 * Stand-in for the host IDE's resource explorer view. It lists the content sources of every
 * resource-content supplier registered at the extension point
 * com.ti.common.stubs.resourceContentSuppliers (<supplier class="..."/>): one row per source with
 * its name, version and root, and below it the source's content file and resource folders.
 */
package com.ti.common.project.ui.internal.resexplorer;

import com.ti.common.project.ui.internal.resexplorer.IResourceContentSupplier.ResourceContentSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

public class ResourceExplorerView extends ViewPart {

    /** The extension point where resource-content suppliers are registered. */
    public static final String EXTENSION_POINT = "com.ti.common.stubs.resourceContentSuppliers"; //$NON-NLS-1$

    private Tree tree;

    @Override
    public void createPartControl(Composite parent) {
        this.tree = new Tree(parent, SWT.BORDER | SWT.FULL_SELECTION);
        this.tree.setHeaderVisible(true);
        for (String title : new String[] { "Name", "Version", "Location" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            TreeColumn column = new TreeColumn(this.tree, SWT.NONE);
            column.setText(title);
            column.setWidth(title.equals("Location") ? 400 : 150); //$NON-NLS-1$
        }
        getViewSite().getActionBars().getToolBarManager().add(new Action("Refresh") { //$NON-NLS-1$
            @Override
            public void run() {
                refresh();
            }
        });
        refresh();
    }

    /** Returns the content sources of freshly created suppliers, in registration order. */
    public static List<ResourceContentSource> getContentSources() {
        List<ResourceContentSource> sources = new ArrayList<ResourceContentSource>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                sources.addAll(((IResourceContentSupplier) element.createExecutableExtension("class")).getContentSources()); //$NON-NLS-1$
            } catch (CoreException e) {
                Platform.getLog(ResourceExplorerView.class).log(e.getStatus());
            }
        }
        return sources;
    }

    public void refresh() {
        this.tree.removeAll();
        for (ResourceContentSource source : getContentSources()) {
            TreeItem item = new TreeItem(this.tree, SWT.NONE);
            item.setText(new String[] { source.name, source.version.toDisplayString(), source.root.toOSString() });
            if (source.contentFile != null)
                new TreeItem(item, SWT.NONE).setText(2, source.contentFile.toOSString());
            for (IPath location : source.locations) {
                new TreeItem(item, SWT.NONE).setText(2, location.toOSString());
            }
            item.setExpanded(true);
        }
    }

    public Tree getTree() {
        return this.tree;
    }

    @Override
    public void setFocus() {
        this.tree.setFocus();
    }
}
