/* Stand-in for the host IDE framework's project template reference
 * (com.ti.common.project.core.templates.ProjectTemplateReference): a template folder of an
 * installed product, with the properties of its template.properties (format:
 * stubs/products/TEMPLATES.md). */
package com.ti.common.project.core.templates;

import com.ti.common.project.core.products.IProduct;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * A project template.
 */
public class ProjectTemplateReference {
    /** Name of the file that describes a template. */
    public static final String TEMPLATE_FILE = "template.properties"; //$NON-NLS-1$

    private final IPath location;
    private final Map<String, String> properties;
    private final IProduct product;
    private final String id;
    private final String name;
    private final String outputType;

    /**
     * @param location the template folder
     * @param properties the template's properties
     * @param product the product that provides the template (may be null)
     */
    public ProjectTemplateReference(IPath location, Map<String, String> properties, IProduct product) {
        this.location = location;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
        this.product = product;
        String id = properties.get("id"); //$NON-NLS-1$
        this.id = id != null ? id : location.lastSegment();
        String name = properties.get("name"); //$NON-NLS-1$
        this.name = name != null ? name : this.id;
        String outputType = properties.get("outputType"); //$NON-NLS-1$
        this.outputType = outputType != null ? outputType.trim().intern() : null;
    }

    /**
     * Creates another view of the same template, e.g. one that reads more of its properties.
     */
    public ProjectTemplateReference(ProjectTemplateReference template) {
        this.location = template.location;
        this.properties = template.properties;
        this.product = template.product;
        this.id = template.id;
        this.name = template.name;
        this.outputType = template.outputType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** @return the description, or null */
    public String getDescription() {
        return properties.get("description"); //$NON-NLS-1$
    }

    /** @return the output type, interned (comparable with {@code ==}), or null */
    public String getOutputType() {
        return outputType;
    }

    /** @return the property's value, or null */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /** @return all properties (unmodifiable) */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** @return the template folder, whose files (except {@value #TEMPLATE_FILE}) are copied into a project */
    public IPath getLocation() {
        return location;
    }

    /** @return the product that provides the template, or null */
    public IProduct getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return name;
    }
}
