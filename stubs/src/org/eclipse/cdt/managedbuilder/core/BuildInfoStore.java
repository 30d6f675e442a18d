/* Stand-in part of CDT's managed builder (not available): reads and writes a project's build info
 * in the properties file .rtscbuild at the project root. */
package org.eclipse.cdt.managedbuilder.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * File format (java.util.Properties, lines sorted):
 * <pre>
 * defaultConfiguration=&lt;id&gt;
 * configuration.&lt;n&gt;.id|name|parent=...
 * configuration.&lt;n&gt;.property.&lt;key&gt;=&lt;value&gt;
 * configuration.&lt;n&gt;.excluded.&lt;m&gt;=&lt;project-relative path&gt;
 * configuration.&lt;n&gt;.option.&lt;k&gt;.tool|id=...       and .value=... (string, boolean)
 *                                                or .size=... and .item.&lt;m&gt;=... (string list)
 * </pre>
 * Only options whose value was set are written.
 */
final class BuildInfoStore {
    /**
     * CDT keeps the managed build settings in the XML file .cproject; this stub reads and writes
     * its own properties file instead, so a project that has only a .cproject loads here as having
     * no build info.
     */
    static final String FILE_NAME = ".rtscbuild"; //$NON-NLS-1$
    private static final String PLUGIN_ID = "com.ti.common.stubs"; //$NON-NLS-1$
    private static final String CONFIGURATION = "configuration."; //$NON-NLS-1$

    private BuildInfoStore() {
    }

    static IFile file(IProject project) {
        return project.getFile(FILE_NAME);
    }

    /**
     * @return the build info stored in the project, or null when the project is not accessible or
     *         holds no build info file
     */
    static ManagedBuildInfo load(IProject project) throws CoreException {
        IFile file = file(project);
        if (!project.isAccessible() || !file.exists())
            return null;
        Properties p = new Properties();
        try (InputStream in = file.getContents(true)) {
            p.load(in);
        } catch (IOException x) {
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot read " + file.getFullPath(), x)); //$NON-NLS-1$
        }

        ManagedBuildInfo info = new ManagedBuildInfo(project);
        List<String> parentIds = new ArrayList<String>();
        for (int n = 0; p.getProperty(CONFIGURATION + n + ".id") != null; n++) { //$NON-NLS-1$
            String prefix = CONFIGURATION + n + '.';
            String id = p.getProperty(prefix + "id"); //$NON-NLS-1$
            Configuration configuration = new Configuration(info.managedProject, id, p.getProperty(prefix + "name", id), null); //$NON-NLS-1$
            info.managedProject.configurations.put(id, configuration);
            parentIds.add(p.getProperty(prefix + "parent")); //$NON-NLS-1$

            String propertyPrefix = prefix + "property."; //$NON-NLS-1$
            for (String key : sortedKeys(p)) {
                if (key.startsWith(propertyPrefix))
                    configuration.properties.put(key.substring(propertyPrefix.length()), p.getProperty(key));
            }
            for (int m = 0; p.getProperty(prefix + "excluded." + m) != null; m++) { //$NON-NLS-1$
                configuration.excluded.add(p.getProperty(prefix + "excluded." + m)); //$NON-NLS-1$
            }
            for (int k = 0; p.getProperty(prefix + "option." + k + ".id") != null; k++) { //$NON-NLS-1$ //$NON-NLS-2$
                String optionPrefix = prefix + "option." + k + '.'; //$NON-NLS-1$
                Tool tool = configuration.tools.get(p.getProperty(optionPrefix + "tool")); //$NON-NLS-1$
                Option option = tool != null ? tool.options.get(p.getProperty(optionPrefix + "id")) : null; //$NON-NLS-1$
                if (option == null)
                    continue; // the definition is gone
                String value = p.getProperty(optionPrefix + "value"); //$NON-NLS-1$
                switch (option.getValueType()) {
                case IOption.BOOLEAN:
                    option.value = Boolean.valueOf(value);
                    break;
                case IOption.STRING_LIST:
                    int size = Integer.parseInt(p.getProperty(optionPrefix + "size", "0")); //$NON-NLS-1$ //$NON-NLS-2$
                    String[] items = new String[size];
                    for (int m = 0; m < size; m++) {
                        items[m] = p.getProperty(optionPrefix + "item." + m, ""); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    option.value = items;
                    break;
                default:
                    option.value = value != null ? value : ""; //$NON-NLS-1$
                }
            }
        }
        int n = 0;
        for (Configuration configuration : info.managedProject.configurations.values()) {
            String parentId = parentIds.get(n++);
            configuration.parent = parentId != null ? info.managedProject.configurations.get(parentId) : null;
        }
        Configuration defaultConfiguration = info.managedProject.configurations.get(p.getProperty("defaultConfiguration", "")); //$NON-NLS-1$ //$NON-NLS-2$
        if (defaultConfiguration == null && !info.managedProject.configurations.isEmpty())
            defaultConfiguration = info.managedProject.configurations.values().iterator().next();
        info.defaultConfiguration = defaultConfiguration;
        return info;
    }

    private static List<String> sortedKeys(Properties p) {
        List<String> keys = new ArrayList<String>(p.stringPropertyNames());
        Collections.sort(keys);
        return keys;
    }

    static void save(ManagedBuildInfo info) throws CoreException {
        Properties p = new Properties();
        if (info.defaultConfiguration != null)
            p.setProperty("defaultConfiguration", info.defaultConfiguration.id); //$NON-NLS-1$
        int n = 0;
        synchronized (info.managedProject) {
            for (Configuration configuration : info.managedProject.configurations.values()) {
                String prefix = CONFIGURATION + n++ + '.';
                p.setProperty(prefix + "id", configuration.id); //$NON-NLS-1$
                p.setProperty(prefix + "name", configuration.name); //$NON-NLS-1$
                if (configuration.parent != null)
                    p.setProperty(prefix + "parent", configuration.parent.getId()); //$NON-NLS-1$
                for (Map.Entry<String, String> property : configuration.properties.entrySet()) {
                    p.setProperty(prefix + "property." + property.getKey(), property.getValue()); //$NON-NLS-1$
                }
                int m = 0;
                for (String path : configuration.excluded) {
                    p.setProperty(prefix + "excluded." + m++, path); //$NON-NLS-1$
                }
                int k = 0;
                for (Tool tool : configuration.tools.values()) {
                    for (Option option : tool.options.values()) {
                        if (option.value == null)
                            continue;
                        String optionPrefix = prefix + "option." + k++ + '.'; //$NON-NLS-1$
                        p.setProperty(optionPrefix + "tool", tool.getId()); //$NON-NLS-1$
                        p.setProperty(optionPrefix + "id", option.getId()); //$NON-NLS-1$
                        if (option.value instanceof String[]) {
                            String[] items = (String[]) option.value;
                            p.setProperty(optionPrefix + "size", Integer.toString(items.length)); //$NON-NLS-1$
                            for (int i = 0; i < items.length; i++) {
                                p.setProperty(optionPrefix + "item." + i, items[i]); //$NON-NLS-1$
                            }
                        } else {
                            p.setProperty(optionPrefix + "value", option.value.toString()); //$NON-NLS-1$
                        }
                    }
                }
            }
        }

        // Properties.store writes one line per entry (other characters than ISO 8859-1 escaped),
        // after a date comment: drop the comment and sort the lines so that the file only changes
        // when the build info does.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            p.store(out, null);
        } catch (IOException x) {
            throw new IllegalStateException(x); // a ByteArrayOutputStream does not fail
        }
        List<String> lines = new ArrayList<String>();
        for (String line : new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("\r?\n")) { //$NON-NLS-1$
            if (!line.isEmpty() && !line.startsWith("#")) //$NON-NLS-1$
                lines.add(line);
        }
        Collections.sort(lines);
        StringBuilder text = new StringBuilder("# Build info (stand-in for CDT's managed build)\n"); //$NON-NLS-1$
        for (String line : lines) {
            text.append(line).append('\n');
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);

        IFile file = file(info.project);
        if (file.exists()) {
            if (Arrays.equals(bytes, readBytes(file)))
                return;
            file.setContents(new ByteArrayInputStream(bytes), IResource.FORCE, null);
        } else {
            file.create(new ByteArrayInputStream(bytes), IResource.FORCE, null);
        }
    }

    private static byte[] readBytes(IFile file) {
        try (InputStream in = file.getContents(true)) {
            return in.readAllBytes();
        } catch (IOException | CoreException x) {
            return null;
        }
    }
}
