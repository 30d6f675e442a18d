package org.eclipse.rtsc.builddefinitions.xdc.initializer;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.IConfigurationInitializerCommand;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;

/**
 * Configuration initializer command that writes the RTSC settings into a build configuration:
 * the XDCtools version and the RTSC products (into the configuration's products) and the options
 * of the XDC tool.
 * <p>
 * The configuration initializer calls every registered command with the same arguments; this
 * command acts only on arguments made by {@link #createArguments}. A <code>null</code> argument
 * leaves the configuration's value as it is (as copied from the source configuration), and an
 * option is written only when its value changes.
 */
public class XDCInitializerCommand implements IConfigurationInitializerCommand {

    private static final String PREFIX = "org.eclipse.rtsc.builddefinitions.xdc."; //$NON-NLS-1$

    private static final String ARG__XDC_VERSION = PREFIX + "xdcVersion"; //$NON-NLS-1$
    private static final String ARG__TARGET = PREFIX + "target"; //$NON-NLS-1$
    private static final String ARG__PLATFORM = PREFIX + "platform"; //$NON-NLS-1$
    private static final String ARG__RAW_PLATFORM = PREFIX + "rawPlatform"; //$NON-NLS-1$
    private static final String ARG__BUILD_PROFILE = PREFIX + "buildProfile"; //$NON-NLS-1$
    private static final String ARG__PRODUCTS = PREFIX + "products"; //$NON-NLS-1$
    private static final String ARG__XDC_PATH = PREFIX + "xdcPath"; //$NON-NLS-1$
    private static final String ARG__INACTIVE_REPOSITORIES = PREFIX + "inactiveRepositories"; //$NON-NLS-1$
    private static final String ARG__EXPANDED_REPOSITORIES = PREFIX + "expandedRepositories"; //$NON-NLS-1$
    private static final String ARG__CONFIGURATION_PROJECT = PREFIX + "isRTSCConfigurationProject"; //$NON-NLS-1$

    /**
     * Creates the command; it is instantiated from its registration.
     */
    public XDCInitializerCommand() {
    }

    /**
     * Creates the initializer arguments for the RTSC settings of a configuration. Every argument
     * except the last may be <code>null</code>, which keeps the configuration's current value.
     * The collections are copied.
     *
     * @param xdcVersion the XDCtools version
     * @param target the RTSC target
     * @param platform the RTSC platform, resolved
     * @param rawPlatform the RTSC platform as entered; when <code>null</code>, the resolved platform
     *        is stored in its place
     * @param buildProfile the build profile
     * @param products the RTSC products; they replace the configuration's products (an XDCtools
     *        entry among them is ignored, the XDCtools version is given by <code>xdcVersion</code>)
     * @param xdcPath the repositories of the XDC path; a repository listed twice is stored once
     * @param inactiveRepositories the repositories taken out of the XDC path, with their former
     *        positions
     * @param expandedRepositories the ids of the product types whose repositories are expanded
     * @param isRTSCConfigurationProject whether the configuration builds only an RTSC configuration
     * @return the arguments, a modifiable map
     */
    public static Map<String, Object> createArguments(Version xdcVersion, String target, String platform,
            String rawPlatform, String buildProfile, Set<? extends ProductReference> products, List<String> xdcPath,
            Map<String, Integer> inactiveRepositories, Set<String> expandedRepositories,
            boolean isRTSCConfigurationProject) {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put(ARG__XDC_VERSION, xdcVersion);
        args.put(ARG__TARGET, target);
        args.put(ARG__PLATFORM, platform);
        args.put(ARG__RAW_PLATFORM, rawPlatform);
        args.put(ARG__BUILD_PROFILE, buildProfile);
        args.put(ARG__PRODUCTS, (products != null) ? new LinkedHashSet<ProductReference>(products) : null);
        args.put(ARG__XDC_PATH, (xdcPath != null) ? new ArrayList<String>(new LinkedHashSet<String>(xdcPath)) : null);
        args.put(ARG__INACTIVE_REPOSITORIES,
                (inactiveRepositories != null) ? new LinkedHashMap<String, Integer>(inactiveRepositories) : null);
        args.put(ARG__EXPANDED_REPOSITORIES,
                (expandedRepositories != null) ? new LinkedHashSet<String>(expandedRepositories) : null);
        args.put(ARG__CONFIGURATION_PROJECT, Boolean.valueOf(isRTSCConfigurationProject));
        return args;
    }

    /**
     * Records the raw RTSC platform (the platform as entered, possibly with <code>$name$</code>
     * tokens) in the given data, e.g. the data of a project-modification command.
     *
     * @param rawPlatform the raw platform, may be <code>null</code>
     * @param data the data to record it in
     */
    public static void setRawRTSCPlatform(String rawPlatform, Map<String, Object> data) {
        data.put(ARG__RAW_PLATFORM, rawPlatform);
    }

    /**
     * Returns the raw RTSC platform recorded in the given data.
     *
     * @param data the data, may be <code>null</code>
     * @return the raw platform, or <code>null</code> if none is recorded
     * @see #setRawRTSCPlatform(String, Map)
     */
    public static String getRawRTSCPlatform(Map<String, Object> data) {
        return (data != null) ? (String) data.get(ARG__RAW_PLATFORM) : null;
    }

    /**
     * Writes the RTSC settings of the arguments into the configuration. Arguments that were not
     * made by {@link #createArguments} are ignored.
     *
     * @return <code>false</code> if the configuration has no XDC tool to write the options into
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean apply(IConfiguration target, Map<String, Object> args) throws CoreException {
        if (args == null || !args.containsKey(ARG__XDC_VERSION)) {
            return true;
        }

        setProducts(target, (Collection<? extends ProductReference>) args.get(ARG__PRODUCTS));

        ITool xdcTool = XDCManagedBuildCoreUtils.getXDCTool(target);
        if (xdcTool == null) {
            return false;
        }

        Version xdcVersion = (Version) args.get(ARG__XDC_VERSION);
        if (xdcVersion != null && xdcVersion != Version.ZERO) {
            setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__XDCTOOLS_VERSION, xdcVersion.toString());
        }

        setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__TARGET, args.get(ARG__TARGET));
        String platform = (String) args.get(ARG__PLATFORM);
        String rawPlatform = (String) args.get(ARG__RAW_PLATFORM);
        if (platform != null) {
            setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__PLATFORM, platform);
            setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__PLATFORM_RAW, (rawPlatform != null) ? rawPlatform : platform);
        } else {
            setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__PLATFORM_RAW, rawPlatform);
        }
        setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__BUILD_PROFILE, args.get(ARG__BUILD_PROFILE));
        List<String> xdcPath = (List<String>) args.get(ARG__XDC_PATH);
        if (xdcPath != null) {
            setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__XDC_PATH,
                    new LinkedHashSet<String>(xdcPath).toArray(new String[0]));
        }
        Map<String, Integer> inactiveRepositories = (Map<String, Integer>) args.get(ARG__INACTIVE_REPOSITORIES);
        if (inactiveRepositories != null) {
            XDCManagedBuildCoreUtils.setInactiveRepositories(target, inactiveRepositories);
        }
        Set<String> expandedRepositories = (Set<String>) args.get(ARG__EXPANDED_REPOSITORIES);
        if (expandedRepositories != null) {
            XDCManagedBuildCoreUtils.setExpandedRepositories(target, expandedRepositories);
        }
        setOption(target, xdcTool, XDCManagedBuildCoreUtils.OPTION__CONFIGURATION_PROJECT, args.get(ARG__CONFIGURATION_PROJECT));
        return true;
    }

    /**
     * Replaces the configuration's products with the given ones, one per product type, leaving out
     * XDCtools (whose version is an option of the XDC tool). Nothing changes when
     * <code>products</code> is <code>null</code>.
     */
    private static void setProducts(IConfiguration configuration, Collection<? extends ProductReference> products) {
        if (products == null) {
            return;
        }
        Set<ProductReference> currentProducts = CTIProjectCoreUtils.getProducts(configuration);
        if (currentProducts == null) {
            currentProducts = new LinkedHashSet<ProductReference>();
        }
        Set<ProductReference> newProducts = new LinkedHashSet<ProductReference>();
        Set<String> typeIds = new HashSet<String>();

        typeIds.add(XDCManagedBuildCoreUtils.XDC_PRODUCT_TYPE_ID);

        for (ProductReference product : products) {
            if (typeIds.add(product.typeId)) {
                newProducts.add(new ProductReference(product.typeId, product.version));
            }
        }

        if (!newProducts.equals(currentProducts)) {
            CTIProjectCoreUtils.setProducts(configuration, newProducts);
        }
    }

    /**
     * Writes an option of the tool if the value is not <code>null</code> and differs from the
     * option's current value.
     */
    private static void setOption(IConfiguration configuration, ITool tool, String optionId, Object value) {
        IOption option = tool.getOptionBySuperClassId(optionId);
        if (option == null || value == null) {
            return;
        }
        if (value instanceof Boolean) {
            boolean booleanValue = ((Boolean) value).booleanValue();
            if (option.getBooleanValue() != booleanValue) {
                ManagedBuildManager.setOption(configuration, tool, option, booleanValue);
            }
        } else if (value instanceof String[]) {
            String[] listValue = (String[]) value;
            String[] currentValue = option.getStringListValue();
            if (!Arrays.equals(listValue, (currentValue != null) ? currentValue : new String[0])) {
                ManagedBuildManager.setOption(configuration, tool, option, listValue);
            }
        } else {
            String stringValue = (String) value;
            if (!stringValue.equals(option.getStringValue())) {
                ManagedBuildManager.setOption(configuration, tool, option, stringValue);
            }
        }
    }
}
