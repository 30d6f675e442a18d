package org.eclipse.rtsc.builddefinitions.dspbios.initializer;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.IConfigurationInitializerCommand;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.tools.DSPBIOSToolDiscoveryManager;

/**
 * Configuration initializer command that records the DSP/BIOS version of a build configuration,
 * as the configuration's product of the DSP/BIOS product type.
 * <p>
 * The configuration initializer calls every registered command with the same arguments; this
 * command acts only on arguments made by {@link #createArguments(Version)}.
 */
public class DSPBIOSInitializerCommand implements IConfigurationInitializerCommand {

    private static final String ARG__BIOS_VERSION = "org.eclipse.rtsc.builddefinitions.dspbios.biosVersion"; //$NON-NLS-1$

    /**
     * Creates the command; it is instantiated from its registration.
     */
    public DSPBIOSInitializerCommand() {
    }

    /**
     * Creates the initializer arguments for the DSP/BIOS version of a configuration.
     *
     * @param biosVersion the DSP/BIOS version; <code>null</code> or zero keeps the configuration's
     *        current version
     * @return the arguments, a modifiable map
     */
    public static Map<String, Object> createArguments(Version biosVersion) {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put(ARG__BIOS_VERSION, biosVersion);
        return args;
    }

    /**
     * Records the DSP/BIOS version of the arguments in the configuration's products, in place of
     * the configuration's DSP/BIOS product if it has one. Arguments that were not made by
     * {@link #createArguments(Version)} are ignored.
     */
    @Override
    public boolean apply(IConfiguration target, Map<String, Object> args) throws CoreException {
        if (args == null || !args.containsKey(ARG__BIOS_VERSION)) {
            return true;
        }
        Version biosVersion = (Version) args.get(ARG__BIOS_VERSION);
        if (biosVersion == null || biosVersion == Version.ZERO) {
            return true;
        }

        String biosTypeId = DSPBIOSToolDiscoveryManager.DSPBIOS_PRODUCT_TYPE_ID;
        Set<ProductReference> products = new LinkedHashSet<ProductReference>();
        boolean recorded = false;
        Set<ProductReference> currentProducts = CTIProjectCoreUtils.getProducts(target);
        if (currentProducts != null) {
            for (ProductReference product : currentProducts) {
                if (biosTypeId.equals(product.typeId)) {
                    if (!recorded) {
                        products.add(new ProductReference(biosTypeId, biosVersion));
                        recorded = true;
                    }
                } else {
                    products.add(product);
                }
            }
        }
        if (!recorded) {
            products.add(new ProductReference(biosTypeId, biosVersion));
        }
        CTIProjectCoreUtils.setProducts(target, products);
        return true;
    }
}
