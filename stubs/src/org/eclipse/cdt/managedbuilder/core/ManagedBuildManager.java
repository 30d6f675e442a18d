/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.ManagedBuildManager (CDT's managed builder
 * is not available): static access to the build info of projects, which is kept in memory per
 * project and saved in the project's file .rtscbuild, to option values and to the build macro
 * provider. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

/**
 * Build info, options and macros of managed projects.
 */
public final class ManagedBuildManager {
    private static final Map<IProject, ManagedBuildInfo> BUILD_INFOS = new HashMap<IProject, ManagedBuildInfo>();
    private static boolean listening;

    private ManagedBuildManager() {
    }

    /**
     * @return the build info of the project (loaded from its .rtscbuild file when first asked), or
     *         null when the project is not accessible or has none
     */
    public static IManagedBuildInfo getBuildInfo(IProject project) {
        if (project == null || !project.isAccessible())
            return null;
        synchronized (BUILD_INFOS) {
            listenForClosedProjects();
            ManagedBuildInfo info = BUILD_INFOS.get(project);
            if (info == null) {
                try {
                    info = BuildInfoStore.load(project);
                } catch (CoreException x) {
                    Platform.getLog(ManagedBuildManager.class).log(x.getStatus());
                }
                if (info != null)
                    BUILD_INFOS.put(project, info);
            }
            return info;
        }
    }

    /**
     * Stand-in wiring: makes the project a managed project.
     *
     * @return the project's build info, a new one without configurations when it had none, or
     *         null when the project is not accessible
     */
    public static IManagedBuildInfo createBuildInfo(IProject project) {
        IManagedBuildInfo existing = getBuildInfo(project);
        if (existing != null || project == null || !project.isAccessible())
            return existing;
        synchronized (BUILD_INFOS) {
            ManagedBuildInfo info = new ManagedBuildInfo(project);
            BUILD_INFOS.put(project, info);
            return info;
        }
    }

    /**
     * Saves the project's build info in its .rtscbuild file.
     *
     * @param force unused: the file is written whenever its content changes
     * @return whether the build info is saved
     */
    public static boolean saveBuildInfo(IProject project, boolean force) {
        ManagedBuildInfo info;
        synchronized (BUILD_INFOS) {
            info = BUILD_INFOS.get(project);
        }
        if (info == null || !project.isAccessible())
            return false;
        try {
            BuildInfoStore.save(info);
            return true;
        } catch (CoreException x) {
            Platform.getLog(ManagedBuildManager.class).log(x.getStatus());
            return false;
        }
    }

    /**
     * @return the configuration that the description stands for, or null
     */
    public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
        if (description == null)
            return null;
        IManagedBuildInfo info = getBuildInfo(description.getProjectDescription().getProject());
        return info != null ? info.getManagedProject().getConfiguration(description.getId()) : null;
    }

    /**
     * Copies the option values of one configuration into another (stand-in wiring for the
     * configuration initializer); with {@code all} also the properties (e.g. the products) and the
     * build exclusions.
     */
    public static void copySettings(IConfiguration source, IConfiguration target, boolean all) {
        if (source instanceof Configuration && target instanceof Configuration && source != target)
            ((Configuration) target).copyFrom((Configuration) source, all);
    }

    /**
     * Sets the option's value in the configuration's tool that has the holder's id.
     *
     * @return the option, or null when the value does not fit the option
     */
    public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, String value) {
        return set(configuration, holder, option, value);
    }

    /** @see #setOption(IConfiguration, IHoldsOptions, IOption, String) */
    public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, String[] value) {
        return set(configuration, holder, option, value);
    }

    /** @see #setOption(IConfiguration, IHoldsOptions, IOption, String) */
    public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, boolean value) {
        return set(configuration, holder, option, Boolean.valueOf(value));
    }

    private static IOption set(IConfiguration configuration, IHoldsOptions holder, IOption option, Object value) {
        try {
            return setOptionValue(configuration, holder, option, value);
        } catch (BuildException x) {
            return null;
        }
    }

    /**
     * Stand-in wiring: sets an option value (a String, Boolean or String[]).
     *
     * @return the option that holds the value
     * @throws BuildException if the option is unknown or the value does not fit it
     */
    public static IOption setOptionValue(IConfiguration configuration, IHoldsOptions holder, IOption option, Object value)
            throws BuildException {
        Option target = null;
        if (configuration instanceof Configuration && holder instanceof ITool && option != null) {
            Tool tool = ((Configuration) configuration).tools.get(((ITool) holder).getId());
            target = tool != null ? tool.options.get(option.getId()) : null;
        }
        if (target == null && option instanceof Option)
            target = (Option) option;
        if (target == null)
            throw new BuildException("Unknown option " + option); //$NON-NLS-1$
        target.set(value);
        return target;
    }

    /**
     * @return the build macro provider
     */
    public static IBuildMacroProvider getBuildMacroProvider() {
        return BuildMacroProvider.INSTANCE;
    }

    /**
     * Forgets the build info of projects that are closed or deleted; it is read again from the
     * project when asked for.
     */
    private static void listenForClosedProjects() {
        if (listening)
            return;
        listening = true;
        ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
            if (event.getResource() instanceof IProject) {
                synchronized (BUILD_INFOS) {
                    BUILD_INFOS.remove(event.getResource());
                }
            }
        }, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
    }
}
