package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;

/**
 * Answers questions about RTSC targets, platforms and build profiles, from plain text files in the
 * XDCtools and product installations and in package repositories:
 * <ul>
 * <li>{@value #TARGETS_FILE} in an installation: lines {@code <device-id pattern> = <target>};</li>
 * <li>{@value #PROFILES_FILE} in an XDCtools installation: lines
 * {@code <target pattern> = <profile>, <profile>...};</li>
 * <li>{@value #PLATFORMS_FILE} in a repository: lines
 * {@code <raw platform name> | <target patterns> | <device-id patterns>}, where the last column
 * lists the devices for which the platform is the default and may be empty.</li>
 * </ul>
 * Patterns are case-insensitive, with {@code *} for any text and {@code ?} for one character;
 * several patterns in a column are separated by commas. Lines starting with {@code #} are comments.
 * Rule files are read top down and the first matching line wins.
 * <p>
 * Nothing here throws: a question that cannot be answered gives null or an empty collection.
 */
public class RTSCServer {

    /** Device-to-target rules of an installation. */
    public static final String TARGETS_FILE = "targets.txt"; //$NON-NLS-1$
    /** Target-to-build-profiles rules of an XDCtools installation. */
    public static final String PROFILES_FILE = "profiles.txt"; //$NON-NLS-1$
    /** Platforms held by a package repository. */
    public static final String PLATFORMS_FILE = "platforms.txt"; //$NON-NLS-1$

    /**
     * Returns the default target for the device of the project: the first matching rule of the
     * XDCtools installation that serves the version, then of the products in their order.
     *
     * @param xdcVersion the XDCtools version
     * @param products the products selected besides XDCtools; may be null
     * @param context the project attributes; a null context or device matches only {@code *} rules
     * @return the target, or null if no rule matches
     */
    public String getTarget(Version xdcVersion, Collection<? extends ProductReference> products, ProjectAttributes context) {
        List<IPath> installations = new ArrayList<IPath>();
        RTSCProductDescriptor xdcTool = XDCToolDiscoveryManager.getTool(XDCToolDiscoveryManager.findSupportedToolVersion(xdcVersion));
        if (xdcTool != null)
            installations.add(xdcTool.getLocation());
        if (products != null) {
            for (ProductReference productRef : products) {
                if (productRef != null && productRef.getProduct() != null)
                    installations.add(productRef.getProduct().getLocation());
            }
        }

        String deviceId = getDeviceId(context);
        for (IPath installation : installations) {
            for (String[] rule : readRules(installation.append(TARGETS_FILE).toFile(), "=")) { //$NON-NLS-1$
                if (matchesAny(rule[0], deviceId) && !rule[1].isEmpty())
                    return rule[1];
            }
        }
        return null;
    }

    /**
     * Returns the build profiles that the XDCtools installation offers for the target.
     *
     * @param xdcToolLocation the XDCtools installation; may be null
     * @param target the target; may be null
     * @param context the project attributes (not needed for the answer)
     * @return the profiles of the first matching rule; empty if there is no installation, no target
     *         or no matching rule
     */
    public List<String> getBuildProfiles(IPath xdcToolLocation, String target, ProjectAttributes context) {
        List<String> profiles = new ArrayList<String>();
        if (xdcToolLocation == null || target == null || target.trim().isEmpty())
            return profiles;
        for (String[] rule : readRules(xdcToolLocation.append(PROFILES_FILE).toFile(), "=")) { //$NON-NLS-1$
            if (matchesAny(rule[0], target.trim())) {
                for (String profile : rule[1].split(",")) { //$NON-NLS-1$
                    if (!profile.trim().isEmpty() && !profiles.contains(profile.trim()))
                        profiles.add(profile.trim());
                }
                break;
            }
        }
        return profiles;
    }

    /**
     * Returns the platforms for the target that the repositories of the XDC path and of the
     * XDCtools installation hold.
     *
     * @param xdcToolLocation the XDCtools installation; may be null
     * @param target the target; may be null
     * @param xdcPath the resolved repositories of the XDC path; missing folders are skipped
     * @param context the project attributes, used to resolve {@code $name$} macros in platform
     *            names for display; may be null
     * @param monitor progress monitor; may be null
     * @return raw platform names mapped to display names, in repository order; empty if there is no
     *         installation or no target
     */
    public Map<String, String> getPlatforms(IPath xdcToolLocation, String target, List<IPath> xdcPath, ProjectAttributes context, IProgressMonitor monitor) {
        Map<String, String> platforms = new LinkedHashMap<String, String>();
        if (xdcToolLocation == null || target == null || target.trim().isEmpty())
            return platforms;

        Set<IPath> repositories = new LinkedHashSet<IPath>();
        if (xdcPath != null)
            repositories.addAll(xdcPath);
        for (RTSCProductDescriptor xdcTool : RTSCProductDiscoveryManager.INSTANCE.getProducts(XDCToolDiscoveryManager.XDC_PRODUCT_TYPE, true)) {
            if (xdcTool.getLocation().equals(xdcToolLocation))
                repositories.addAll(xdcTool.getRepositories());
        }

        SubMonitor progress = SubMonitor.convert(monitor, "Searching platforms", repositories.size()); //$NON-NLS-1$
        for (IPath repository : repositories) {
            progress.subTask(repository.toOSString());
            for (String[] platform : readRules(repository.append(PLATFORMS_FILE).toFile(), "|")) { //$NON-NLS-1$
                if (matchesAny(platform[1], target.trim()) && !platforms.containsKey(platform[0]))
                    platforms.put(platform[0], resolve(platform[0], context));
            }
            progress.worked(1);
        }
        progress.done();
        return platforms;
    }

    /**
     * Returns the default platform of the project's device: the raw name of the first platform
     * that names the device in its last column, in the repositories of the highest installed
     * version of each product type (XDCtools first).
     *
     * @param context the project attributes; may be null
     * @return the raw platform name, or null if there is no device or no such platform
     */
    public String getPlatform(ProjectAttributes context) {
        String deviceId = getDeviceId(context);
        if (deviceId.isEmpty())
            return null;
        for (RTSCProductType type : RTSCProductDiscoveryManager.INSTANCE.getProductTypes()) {
            Set<RTSCProductDescriptor> products = RTSCProductDiscoveryManager.INSTANCE.getProducts(type);
            if (products.isEmpty())
                continue;
            for (IPath repository : products.iterator().next().getRepositories()) {
                for (String[] platform : readRules(repository.append(PLATFORMS_FILE).toFile(), "|")) { //$NON-NLS-1$
                    if (platform.length > 2 && matchesAny(platform[2], deviceId))
                        return platform[0];
                }
            }
        }
        return null;
    }

    private static String getDeviceId(ProjectAttributes context) {
        return context != null && context.deviceId != null ? context.deviceId.trim() : ""; //$NON-NLS-1$
    }

    private static String resolve(String rawPlatform, ProjectAttributes context) {
        if (context == null)
            return rawPlatform;
        String resolved = context.resolveMacros(rawPlatform);
        return resolved != null ? resolved : rawPlatform;
    }

    /**
     * Reads the lines of a rule file split into trimmed columns; the first column must not be
     * empty and missing columns are empty. A missing or unreadable file gives no rules.
     */
    private static List<String[]> readRules(File file, String separator) {
        if (!file.isFile())
            return Collections.emptyList();
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        }
        catch (IOException x) {
            RTSCManagedBuildCorePlugin.log(new Status(IStatus.WARNING, RTSCManagedBuildCorePlugin.PLUGIN_ID, "Cannot read " + file, x)); //$NON-NLS-1$
            return Collections.emptyList();
        }
        List<String[]> rules = new ArrayList<String[]>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) //$NON-NLS-1$
                continue;
            String[] columns = line.split(Pattern.quote(separator), -1);
            String[] rule = new String[Math.max(columns.length, 2)];
            for (int i = 0; i < rule.length; i++)
                rule[i] = i < columns.length ? columns[i].trim() : ""; //$NON-NLS-1$
            if (!rule[0].isEmpty())
                rules.add(rule);
        }
        return rules;
    }

    /**
     * Returns true if the text matches one of the comma-separated patterns.
     */
    private static boolean matchesAny(String patterns, String text) {
        for (String pattern : patterns.split(",")) { //$NON-NLS-1$
            pattern = pattern.trim();
            if (pattern.isEmpty())
                continue;
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '*')
                    regex.append(".*"); //$NON-NLS-1$
                else if (c == '?')
                    regex.append('.');
                else
                    regex.append(Pattern.quote(String.valueOf(c)));
            }
            if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(text).matches())
                return true;
        }
        return false;
    }
}
