/* Stand-in for the host IDE framework's project template collection
 * (com.ti.common.project.core.internal.templates.ProjectTemplateCollection): the template groups
 * and templates found in the templates/ folders of the installed products (format:
 * stubs/products/TEMPLATES.md). */
package com.ti.common.project.core.internal.templates;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Template groups and templates, as a tree.
 */
public class ProjectTemplateCollection {
    /** Name of the folder of a product installation that holds its templates. */
    public static final String TEMPLATES_FOLDER = "templates"; //$NON-NLS-1$

    /**
     * Visits the groups and templates of a collection.
     */
    public interface IProjectTemplateCollectionVisitor {
        /**
         * @param parentGroup the enclosing group, or null
         * @return true to visit the group's templates and groups
         */
        boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup);

        /**
         * @param parentGroup the enclosing group, or null
         * @return true to go on, false to end the whole visit
         */
        boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup);
    }

    private static final class GroupNode {
        final ProjectTemplateGroup group;
        final List<Object> children = new ArrayList<Object>();

        GroupNode(ProjectTemplateGroup group) {
            this.group = group;
        }
    }

    /** Top-level templates and group nodes. */
    private final List<Object> roots = new ArrayList<Object>();

    private ProjectTemplateCollection() {
    }

    /**
     * Reads the templates of every installed product.
     *
     * @param flat true to keep the templates only, without their groups
     * @param includeEmptyGroups true to keep groups that hold no template
     */
    public static ProjectTemplateCollection read(boolean flat, boolean includeEmptyGroups) {
        ProjectTemplateCollection collection = new ProjectTemplateCollection();
        for (IProductType type : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
            for (IProduct product : ProductDiscoveryManager.INSTANCE.getProducts(type)) {
                IPath location = product.getLocation();
                if (location != null)
                    readFolder(location.append(TEMPLATES_FOLDER).toFile(), collection.roots, product);
            }
        }
        if (flat) {
            List<Object> templates = new ArrayList<Object>();
            collectTemplates(collection.roots, templates);
            collection.roots.clear();
            collection.roots.addAll(templates);
        } else if (!includeEmptyGroups) {
            pruneEmptyGroups(collection.roots);
        }
        return collection;
    }

    private static void readFolder(File folder, List<Object> into, IProduct product) {
        File[] entries = folder.listFiles(File::isDirectory);
        if (entries == null)
            return;
        Arrays.sort(entries);
        for (File entry : entries) {
            File templateFile = new File(entry, ProjectTemplateReference.TEMPLATE_FILE);
            File groupFile = new File(entry, ProjectTemplateGroup.GROUP_FILE);
            if (templateFile.isFile()) {
                into.add(new ProjectTemplateReference(new Path(entry.getAbsolutePath()), load(templateFile), product));
            } else if (groupFile.isFile()) {
                GroupNode node = new GroupNode(new ProjectTemplateGroup(new Path(entry.getAbsolutePath()), load(groupFile)));
                readFolder(entry, node.children, product);
                into.add(node);
            }
        }
    }

    private static Map<String, String> load(File file) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException x) {
            Platform.getLog(ProjectTemplateCollection.class).log(new Status(IStatus.WARNING, "com.ti.common.stubs", //$NON-NLS-1$
                    "Cannot read " + file, x)); //$NON-NLS-1$
        }
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (String key : new TreeSet<String>(p.stringPropertyNames())) {
            properties.put(key, p.getProperty(key));
        }
        return properties;
    }

    private static void collectTemplates(List<Object> nodes, List<Object> templates) {
        for (Object node : nodes) {
            if (node instanceof GroupNode)
                collectTemplates(((GroupNode) node).children, templates);
            else
                templates.add(node);
        }
    }

    /** @return whether a template is left */
    private static boolean pruneEmptyGroups(List<Object> nodes) {
        boolean hasTemplate = false;
        for (Iterator<Object> i = nodes.iterator(); i.hasNext();) {
            Object node = i.next();
            if (!(node instanceof GroupNode))
                hasTemplate = true;
            else if (pruneEmptyGroups(((GroupNode) node).children))
                hasTemplate = true;
            else
                i.remove();
        }
        return hasTemplate;
    }

    /**
     * Visits the groups and templates in their order, descending into a group when the visitor
     * asks for it.
     */
    public void accept(IProjectTemplateCollectionVisitor visitor) {
        accept(roots, null, visitor);
    }

    /** @return false when the visitor ended the visit */
    private static boolean accept(List<Object> nodes, ProjectTemplateGroup parentGroup, IProjectTemplateCollectionVisitor visitor) {
        for (Object node : nodes) {
            if (node instanceof GroupNode) {
                GroupNode groupNode = (GroupNode) node;
                if (visitor.visit(groupNode.group, parentGroup) && !accept(groupNode.children, groupNode.group, visitor))
                    return false;
            } else if (!visitor.visit((ProjectTemplateReference) node, parentGroup)) {
                return false;
            }
        }
        return true;
    }
}
