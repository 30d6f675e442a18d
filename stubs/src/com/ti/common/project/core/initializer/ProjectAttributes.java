/* Stand-in for the host IDE framework's project attributes (com.ti.common.project.core.initializer
 * .ProjectAttributes): the project name, device and configuration that project settings are
 * computed for. */
package com.ti.common.project.core.initializer;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IResource;

/**
 * Attributes of a project (new or existing).
 */
public class ProjectAttributes {
    /**
     * Key of the device id: the configuration property that stores it, and the data entry of a
     * project-modification command that gives it to the new project's configurations.
     */
    public static final String DEVICE_ID = "deviceId"; //$NON-NLS-1$

    private static final Pattern TOKEN = Pattern.compile("\\$([^\\s$]+)\\$"); //$NON-NLS-1$

    /** The project name, or null. */
    public String projectName;
    /** The device id; never null ("" when no device is chosen). */
    public String deviceId = ""; //$NON-NLS-1$
    /** The build configuration, or null for a project that is not created yet. */
    public IConfiguration configuration;

    public ProjectAttributes() {
    }

    /**
     * @return the attributes of the configuration's project (name, device id stored in the
     *         configuration, the configuration)
     */
    public static ProjectAttributes createFrom(IConfiguration configuration) {
        ProjectAttributes attributes = new ProjectAttributes();
        if (configuration != null) {
            attributes.configuration = configuration;
            IResource owner = configuration.getManagedProject().getOwner();
            attributes.projectName = owner != null ? owner.getName() : null;
            String deviceId = configuration.getProperty(DEVICE_ID);
            attributes.deviceId = deviceId != null ? deviceId : ""; //$NON-NLS-1$
        }
        return attributes;
    }

    /**
     * Replaces the tokens {@code $deviceId$}, {@code $projectName$} and {@code $configName$} by the
     * attributes; other tokens, and tokens of absent attributes, stay as they are.
     *
     * @return the resolved text (null for null)
     */
    public String resolveMacros(String text) {
        if (text == null)
            return null;
        Matcher m = TOKEN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String value = null;
            switch (m.group(1)) {
            case "deviceId": //$NON-NLS-1$
                value = deviceId;
                break;
            case "projectName": //$NON-NLS-1$
                value = projectName;
                break;
            case "configName": //$NON-NLS-1$
                value = configuration != null ? configuration.getName() : null;
                break;
            default:
            }
            m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProjectAttributes))
            return false;
        ProjectAttributes other = (ProjectAttributes) o;
        return Objects.equals(projectName, other.projectName) && Objects.equals(deviceId, other.deviceId)
                && configuration == other.configuration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectName, deviceId) * 31 + System.identityHashCode(configuration);
    }

    @Override
    public String toString() {
        return "ProjectAttributes[project=" + projectName + ", device=" + deviceId //$NON-NLS-1$ //$NON-NLS-2$
                + ", configuration=" + (configuration != null ? configuration.getName() : null) + ']'; //$NON-NLS-1$
    }
}
