/* Stand-in for the host IDE framework's project template group
 * (com.ti.common.project.core.templates.ProjectTemplateGroup): a group folder of an installed
 * product's templates, with the properties of its group.properties (format:
 * stubs/products/TEMPLATES.md). */
package com.ti.common.project.core.templates;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * A group of project templates.
 */
public class ProjectTemplateGroup {
    /** Name of the file that describes a group. */
    public static final String GROUP_FILE = "group.properties"; //$NON-NLS-1$

    private final IPath location;
    private final Map<String, String> properties;

    /**
     * @param location the group folder
     * @param properties the group's properties
     */
    public ProjectTemplateGroup(IPath location, Map<String, String> properties) {
        this.location = location;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
    }

    /** @return the name (property {@code name}, else the folder name) */
    public String getName() {
        String name = properties.get("name"); //$NON-NLS-1$
        return name != null ? name : location.lastSegment();
    }

    /** @return the property's value (e.g. {@code productType}), or null */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /** @return the group folder */
    public IPath getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return getName();
    }
}
