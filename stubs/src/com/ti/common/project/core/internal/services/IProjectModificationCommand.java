/* Stand-in for the host IDE framework's project-modification command
 * (com.ti.common.project.core.internal.services.IProjectModificationCommand): what
 * AProjectModificationService.run does to a project. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * A modification of a project: the template to apply, the products to set and the extensions to
 * apply to each configuration.
 */
public interface IProjectModificationCommand {
    /** @return the project to create or modify */
    IProject getProject();

    /** Sets the template whose files and properties are applied (null for none). */
    void setTemplate(ProjectTemplateReference template);

    /** @return the template, or null */
    ProjectTemplateReference getTemplate();

    /** Sets the products to set on every configuration (null for none). */
    void setProducts(Collection<? extends ProductReference> products);

    /** @return the products (a new set; empty when none are set) */
    Set<ProductReference> getProducts();

    /** Adds an extension, applied after the ones added before. */
    void addExtension(IProjectModificationCommandExtension extension);

    /** @return the extensions, in the order they were added */
    List<IProjectModificationCommandExtension> getExtensions();

    /**
     * @return the command's data, free for the extensions (modifiable); the entry
     *         {@code ProjectAttributes.DEVICE_ID} gives the device id of the configurations
     */
    Map<String, Object> getData();
}
