package org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductReference;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;

/**
 * Reads the RTSC settings of a build configuration: its XDCtools version and RTSC products (kept
 * with the configuration's products) and the options of its XDC tool (XDC path, target, platform,
 * build profile and the rest).
 * <p>
 * The XDC tool and its options are defined in this plug-in's <code>plugin.xml</code> under the ids
 * below; option values are looked up by the option's base (definition) id.
 */
public final class XDCManagedBuildCoreUtils {

    /** Product type id of XDCtools. A configuration's XDCtools version is kept in the XDC tool's {@link #OPTION__XDCTOOLS_VERSION}. */
    public static final String XDC_PRODUCT_TYPE_ID = "com.ti.rtsc.XDCtools"; //$NON-NLS-1$

    /** Id of the XDC tool definition. */
    public static final String XDC_TOOL_ID = "org.eclipse.rtsc.xdctools.buildDefinitions.XDC"; //$NON-NLS-1$

    /** Option (string): the XDCtools version (full form); empty when the configuration does not use XDCtools. */
    public static final String OPTION__XDCTOOLS_VERSION = XDC_TOOL_ID + ".XDCTOOLS_VERSION"; //$NON-NLS-1$
    /** Option (string list): the package repositories of the XDC path, in search order. */
    public static final String OPTION__XDC_PATH = XDC_TOOL_ID + ".XDC_PATH"; //$NON-NLS-1$
    /** Option (string): the RTSC target module. */
    public static final String OPTION__TARGET = XDC_TOOL_ID + ".TARGET"; //$NON-NLS-1$
    /** Option (string): the RTSC platform, with every macro resolved. */
    public static final String OPTION__PLATFORM = XDC_TOOL_ID + ".PLATFORM"; //$NON-NLS-1$
    /** Option (string): the RTSC platform as entered, possibly with <code>$name$</code> tokens. */
    public static final String OPTION__PLATFORM_RAW = XDC_TOOL_ID + ".PLATFORM_RAW"; //$NON-NLS-1$
    /** Option (string): the build profile, e.g. <code>debug</code> or <code>release</code>. */
    public static final String OPTION__BUILD_PROFILE = XDC_TOOL_ID + ".BUILD_PROFILE"; //$NON-NLS-1$
    /** Option (boolean): read the input .tcf file. */
    public static final String OPTION__READ_TCF = XDC_TOOL_ID + ".READ_TCF"; //$NON-NLS-1$
    /** Option (string): the build configuration file (<code>config.bld</code>). */
    public static final String OPTION__BUILD_CONFIGURATION_FILE = XDC_TOOL_ID + ".BUILD_CONFIGURATION_FILE"; //$NON-NLS-1$
    /**
     * Option (string list): repositories taken out of the XDC path, each as
     * <code>&lt;index&gt;|&lt;repository&gt;</code>, the index being the repository's former
     * position (empty when unknown).
     */
    public static final String OPTION__INACTIVE_REPOSITORIES = XDC_TOOL_ID + ".INACTIVE_REPOSITORIES"; //$NON-NLS-1$
    /** Option (string list): the ids of the product types whose repositories are shown expanded. */
    public static final String OPTION__EXPANDED_REPOSITORIES = XDC_TOOL_ID + ".EXPANDED_REPOSITORIES"; //$NON-NLS-1$
    /** Option (boolean): the configuration builds only an RTSC configuration (no application). */
    public static final String OPTION__CONFIGURATION_PROJECT = XDC_TOOL_ID + ".CONFIGURATION_PROJECT"; //$NON-NLS-1$

    /** Separates the index from the repository in a value of the inactive-repositories option. */
    private static final char INDEX_SEPARATOR = '|';

    private XDCManagedBuildCoreUtils() {
    }

    // --------------------------------------------------------------------
    // Projects and products

    /**
     * Tells whether the project is an RTSC project, i.e. whether its active build configuration
     * has an XDCtools version.
     *
     * @param project the project
     * @return <code>true</code> if the active configuration has an XDCtools version
     */
    public static boolean isRTSCProject(IProject project) {
        return getXDCToolVersion(project) != null;
    }

    /**
     * Tells whether the configuration belongs to an RTSC configuration project: it has an XDCtools
     * version and builds only the RTSC configuration.
     *
     * @param configuration the build configuration, may be <code>null</code>
     * @return <code>true</code> for a configuration of an RTSC configuration project
     */
    public static boolean isRTSCConfigurationProject(IConfiguration configuration) {
        return getXDCToolVersion(configuration, false) != null && isConfigurationOnly(configuration);
    }

    /**
     * Tells whether the configuration belongs to a hybrid RTSC application project: it has an
     * XDCtools version and builds an application together with its RTSC configuration.
     *
     * @param configuration the build configuration, may be <code>null</code>
     * @return <code>true</code> for a configuration of an RTSC application project
     */
    public static boolean isHybridRTSCApplicationProject(IConfiguration configuration) {
        return getXDCToolVersion(configuration, false) != null && !isConfigurationOnly(configuration);
    }

    private static boolean isConfigurationOnly(IConfiguration configuration) {
        IOption option = getOption(getXDCTool(configuration), OPTION__CONFIGURATION_PROJECT);
        return option != null && option.getBooleanValue();
    }

    /**
     * Returns the XDCtools version of the project's active build configuration.
     *
     * @param project the project
     * @return the XDCtools version, or <code>null</code> if the project has no active configuration
     *         or the configuration has no XDCtools version
     * @see #getXDCToolVersion(IConfiguration)
     */
    public static Version getXDCToolVersion(IProject project) {
        if (project == null) {
            return null;
        }
        return getXDCToolVersion(CTIProjectCoreUtils.getActiveBuildConfiguration(project));
    }

    /**
     * Returns the XDCtools version that the configuration is built with. A recorded version that is
     * not installed is replaced by the installed version that supports it, if there is one.
     *
     * @param configuration the build configuration, may be <code>null</code>
     * @return the XDCtools version, or <code>null</code> if the configuration has none
     */
    public static Version getXDCToolVersion(IConfiguration configuration) {
        return getXDCToolVersion(configuration, true);
    }

    /**
     * Returns the XDCtools version of the configuration, i.e. the value of the XDC tool's
     * {@link #OPTION__XDCTOOLS_VERSION}.
     *
     * @param configuration the build configuration, may be <code>null</code>
     * @param findSupported <code>true</code> to replace a recorded version that is not installed by
     *        the installed version that supports it (if any); <code>false</code> to return the
     *        version as recorded
     * @return the XDCtools version, or <code>null</code> if the configuration has none
     */
    public static Version getXDCToolVersion(IConfiguration configuration, boolean findSupported) {
        String recorded = getStringValue(configuration, OPTION__XDCTOOLS_VERSION);
        if (recorded == null || recorded.length() == 0) {
            return null;
        }
        Version version = Version.parse(recorded);
        if (findSupported) {
            Version supportedVersion = XDCToolDiscoveryManager.findSupportedToolVersion(version);
            if (supportedVersion != null) {
                version = supportedVersion;
            }
        }
        return version;
    }

    /**
     * Returns the configuration's product of the given type.
     *
     * @param typeId the product type id
     * @param configuration the build configuration, may be <code>null</code>
     * @return the product reference, or <code>null</code> if the configuration has no product of
     *         that type
     */
    public static ProductReference getProduct(String typeId, IConfiguration configuration) {
        if (typeId == null || configuration == null) {
            return null;
        }
        String resolvedTypeId = ProductDiscoveryManager.INSTANCE.resolveProductTypeId(typeId);
        for (ProductReference product : CTIProjectCoreUtils.getProducts(configuration)) {
            if (product.typeId.equals(typeId)
                    || product.typeId.equals(resolvedTypeId)
                    || resolvedTypeId.equals(ProductDiscoveryManager.INSTANCE.resolveProductTypeId(product.typeId))) {
                return product;
            }
        }
        return null;
    }

    /**
     * Returns the RTSC products of the configuration, without XDCtools (whose version is read with
     * {@link #getXDCToolVersion(IConfiguration)}). A product whose type is installed but is not an
     * RTSC product type is left out; a product whose type is not installed is kept, so that it can
     * be reported.
     *
     * @param configuration the build configuration, may be <code>null</code>
     * @return a new set of references, in the configuration's order; empty if there are none
     */
    public static Set<RTSCProductReference> getRTSCProducts(IConfiguration configuration) {
        Set<RTSCProductReference> products = new LinkedHashSet<RTSCProductReference>();
        if (configuration == null) {
            return products;
        }
        for (ProductReference product : CTIProjectCoreUtils.getProducts(configuration)) {
            if (XDC_PRODUCT_TYPE_ID.equals(product.typeId)) {
                continue;
            }
            IProductType type = ProductDiscoveryManager.INSTANCE.getProductType(product.typeId);
            if (type != null && !(type instanceof RTSCProductType)) {
                continue;
            }
            products.add(new RTSCProductReference(product.typeId, product.version));
        }
        return products;
    }

    // --------------------------------------------------------------------
    // The XDC tool and its options

    /**
     * Returns the XDC tool of the configuration.
     *
     * @param configuration the build configuration, may be <code>null</code>
     * @return the tool, or <code>null</code> if the configuration has none
     */
    public static ITool getXDCTool(IConfiguration configuration) {
        if (configuration == null) {
            return null;
        }
        ITool[] tools = configuration.getToolsBySuperClassId(XDC_TOOL_ID);
        return (tools != null && tools.length > 0) ? tools[0] : null;
    }

    /** @return the XDC path option of the XDC tool, or <code>null</code> */
    public static IOption getXDCPathOption(ITool xdcTool) {
        return getOption(xdcTool, OPTION__XDC_PATH);
    }

    /** @return the target option of the XDC tool, or <code>null</code> */
    public static IOption getXDCTargetOption(ITool xdcTool) {
        return getOption(xdcTool, OPTION__TARGET);
    }

    /** @return the (resolved) platform option of the XDC tool, or <code>null</code> */
    public static IOption getXDCPlatformOption(ITool xdcTool) {
        return getOption(xdcTool, OPTION__PLATFORM);
    }

    /** @return the raw platform option of the XDC tool, or <code>null</code> */
    public static IOption getRawXDCPlatformOption(ITool xdcTool) {
        return getOption(xdcTool, OPTION__PLATFORM_RAW);
    }

    /** @return the build profile option of the XDC tool, or <code>null</code> */
    public static IOption getRTSCBuildProfileOption(ITool xdcTool) {
        return getOption(xdcTool, OPTION__BUILD_PROFILE);
    }

    /** @return the "read input .tcf file" option of the XDC tool, or <code>null</code> */
    public static IOption getReadTCFOption(ITool xdcTool) {
        return getOption(xdcTool, OPTION__READ_TCF);
    }

    /** @return the build configuration file option of the XDC tool, or <code>null</code> */
    public static IOption getXDCBuildConfigurationFileOption(ITool xdcTool) {
        return getOption(xdcTool, OPTION__BUILD_CONFIGURATION_FILE);
    }

    /**
     * Returns the XDC path of the configuration.
     *
     * @param configuration the build configuration
     * @return a new list of the repositories, in search order; empty if there are none
     */
    public static List<String> getXDCPath(IConfiguration configuration) {
        return new ArrayList<String>(Arrays.asList(getStringListValue(configuration, OPTION__XDC_PATH)));
    }

    /**
     * Returns the repositories that are taken out of the configuration's XDC path.
     *
     * @param configuration the build configuration
     * @return a new map from each repository to its former position in the XDC path (the position
     *         may be <code>null</code>); empty if there are none
     */
    public static Map<String, Integer> getInactiveRepositories(IConfiguration configuration) {
        Map<String, Integer> repositories = new LinkedHashMap<String, Integer>();
        for (String value : getStringListValue(configuration, OPTION__INACTIVE_REPOSITORIES)) {
            Integer index = null;
            String repository = value;
            int separator = value.indexOf(INDEX_SEPARATOR);
            if (separator >= 0 && value.substring(0, separator).matches("\\d*")) { //$NON-NLS-1$
                repository = value.substring(separator + 1);
                if (separator > 0) {
                    index = Integer.valueOf(value.substring(0, separator));
                }
            }
            repositories.put(repository, index);
        }
        return repositories;
    }

    /**
     * Stores the repositories that are taken out of the configuration's XDC path. The option is
     * written only when the value changes.
     *
     * @param configuration the build configuration
     * @param repositories each repository with its former position in the XDC path (may be
     *        <code>null</code>)
     */
    public static void setInactiveRepositories(IConfiguration configuration, Map<String, Integer> repositories) {
        List<String> values = new ArrayList<String>();
        if (repositories != null) {
            for (Map.Entry<String, Integer> e : repositories.entrySet()) {
                String index = (e.getValue() != null) ? e.getValue().toString() : ""; //$NON-NLS-1$
                values.add(index + INDEX_SEPARATOR + e.getKey());
            }
        }
        setStringListValue(configuration, OPTION__INACTIVE_REPOSITORIES, values);
    }

    /**
     * Returns the product types whose repositories are shown expanded.
     *
     * @param configuration the build configuration
     * @return a new set of product type ids; empty if there are none
     */
    public static Set<String> getExpandedRepositories(IConfiguration configuration) {
        return new LinkedHashSet<String>(Arrays.asList(getStringListValue(configuration, OPTION__EXPANDED_REPOSITORIES)));
    }

    /**
     * Stores the product types whose repositories are shown expanded. The option is written only
     * when the value changes.
     *
     * @param configuration the build configuration
     * @param productTypeIds the product type ids
     */
    public static void setExpandedRepositories(IConfiguration configuration, Set<String> productTypeIds) {
        List<String> values = (productTypeIds != null) ? new ArrayList<String>(productTypeIds) : Collections.<String>emptyList();
        setStringListValue(configuration, OPTION__EXPANDED_REPOSITORIES, values);
    }

    /**
     * Returns the RTSC target of the configuration.
     *
     * @param configuration the build configuration
     * @return the target, empty if none is set; <code>null</code> if the configuration has no XDC
     *         tool
     */
    public static String getRTSCTarget(IConfiguration configuration) {
        return getStringValue(configuration, OPTION__TARGET);
    }

    /**
     * Returns the RTSC platform of the configuration, with every macro resolved.
     *
     * @param configuration the build configuration
     * @return the platform, empty if none is set; <code>null</code> if the configuration has no XDC
     *         tool
     */
    public static String getRTSCPlatform(IConfiguration configuration) {
        return getRTSCPlatform(configuration, true);
    }

    /**
     * Returns the RTSC platform of the configuration, either resolved or as entered (the raw
     * platform, which may hold <code>$name$</code> tokens). Without a raw platform the resolved one
     * is returned in its place.
     *
     * @param configuration the build configuration
     * @param resolved <code>true</code> for the resolved platform, <code>false</code> for the raw one
     * @return the platform, empty if none is set; <code>null</code> if the configuration has no XDC
     *         tool
     */
    public static String getRTSCPlatform(IConfiguration configuration, boolean resolved) {
        String platform = getStringValue(configuration, OPTION__PLATFORM);
        if (resolved) {
            return platform;
        }
        String rawPlatform = getStringValue(configuration, OPTION__PLATFORM_RAW);
        return (rawPlatform == null || rawPlatform.isEmpty()) ? platform : rawPlatform;
    }

    /**
     * Returns the build profile of the configuration.
     *
     * @param configuration the build configuration
     * @return the build profile, empty if none is set; <code>null</code> if the configuration has no
     *         XDC tool
     */
    public static String getRTSCBuildProfile(IConfiguration configuration) {
        return getStringValue(configuration, OPTION__BUILD_PROFILE);
    }

    // --------------------------------------------------------------------

    private static IOption getOption(ITool tool, String optionId) {
        if (tool == null) {
            return null;
        }
        return tool.getOptionBySuperClassId(optionId);
    }

    private static String getStringValue(IConfiguration configuration, String optionId) {
        IOption option = getOption(getXDCTool(configuration), optionId);
        if (option == null) {
            return null;
        }
        String value = option.getStringValue();
        return (value != null) ? value : ""; //$NON-NLS-1$
    }

    private static String[] getStringListValue(IConfiguration configuration, String optionId) {
        IOption option = getOption(getXDCTool(configuration), optionId);
        String[] value = (option != null) ? option.getStringListValue() : null;
        return (value != null) ? value : new String[0];
    }

    private static void setStringListValue(IConfiguration configuration, String optionId, List<String> values) {
        ITool tool = getXDCTool(configuration);
        IOption option = getOption(tool, optionId);
        if (option == null) {
            return;
        }
        if (values.equals(Arrays.asList(getStringListValue(configuration, optionId)))) {
            return;
        }
        ManagedBuildManager.setOption(configuration, tool, option, values.toArray(new String[values.size()]));
    }
}
