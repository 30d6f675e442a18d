/* Stand-in part of the host IDE framework's project-modification service: the command. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * A project-modification command.
 */
final class ProjectModificationCommand implements IProjectModificationCommand {
    private final IProject project;
    private ProjectTemplateReference template;
    private final Set<ProductReference> products = new LinkedHashSet<ProductReference>();
    private final List<IProjectModificationCommandExtension> extensions = new ArrayList<IProjectModificationCommandExtension>();
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();

    ProjectModificationCommand(IProject project) {
        this.project = project;
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setTemplate(ProjectTemplateReference template) {
        this.template = template;
    }

    @Override
    public ProjectTemplateReference getTemplate() {
        return template;
    }

    @Override
    public void setProducts(Collection<? extends ProductReference> products) {
        this.products.clear();
        if (products != null)
            this.products.addAll(products);
    }

    @Override
    public Set<ProductReference> getProducts() {
        return new LinkedHashSet<ProductReference>(products);
    }

    @Override
    public void addExtension(IProjectModificationCommandExtension extension) {
        if (extension != null)
            extensions.add(extension);
    }

    @Override
    public List<IProjectModificationCommandExtension> getExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }
}
