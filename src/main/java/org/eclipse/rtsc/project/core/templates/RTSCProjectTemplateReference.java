package org.eclipse.rtsc.project.core.templates;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;

/**
 * A project template seen with its RTSC settings, which the template states as properties:
 * <dl>
 * <dt><code>products</code></dt><dd>comma list of <code>typeId:version</code></dd>
 * <dt><code>xdcToolsVersion</code></dt><dd>the XDCtools version</dd>
 * <dt><code>xdcPath</code></dt><dd>comma list of package repositories</dd>
 * <dt><code>target</code>, <code>platform</code>, <code>rawPlatform</code>,
 * <code>buildProfile</code></dt><dd>the RTSC target, platform (resolved and as written, with
 * <code>$name$</code> tokens) and build profile</dd>
 * <dt><code>opaque</code></dt><dd><code>true</code> for an RTSC application whose settings come only
 * from the template</dd>
 * </dl>
 * The output type is one of the <code>RTSCManagedBuildCoreConstants.OUTPUT_TYPE__*</code>
 * constants for RTSC and DSP/BIOS 5 templates.
 */
public class RTSCProjectTemplateReference extends ProjectTemplateReference {

    private static final String PROP__PRODUCTS = "products"; //$NON-NLS-1$
    private static final String PROP__XDCTOOLS_VERSION = "xdcToolsVersion"; //$NON-NLS-1$
    private static final String PROP__XDC_PATH = "xdcPath"; //$NON-NLS-1$
    private static final String PROP__TARGET = "target"; //$NON-NLS-1$
    private static final String PROP__PLATFORM = "platform"; //$NON-NLS-1$
    private static final String PROP__RAW_PLATFORM = "rawPlatform"; //$NON-NLS-1$
    private static final String PROP__BUILD_PROFILE = "buildProfile"; //$NON-NLS-1$
    private static final String PROP__OPAQUE = "opaque"; //$NON-NLS-1$

    private static final String LIST_SEPARATOR = ","; //$NON-NLS-1$

    /**
     * Creates the RTSC view of a template.
     *
     * @param template the template
     */
    public RTSCProjectTemplateReference(ProjectTemplateReference template) {
        super(template);
    }

    /**
     * Returns the products that the template names, without XDCtools (see
     * {@link #getXDCtoolsVersion()}).
     *
     * @return a new set of product references, in the template's order; empty if none are named
     */
    public Set<ProductReference> getProducts() {
        Set<ProductReference> products = new LinkedHashSet<ProductReference>();
        for (ProductReference product : getNamedProducts()) {
            if (!XDCManagedBuildCoreUtils.XDC_PRODUCT_TYPE_ID.equals(product.typeId)) {
                products.add(product);
            }
        }
        return products;
    }

    /**
     * Returns the XDCtools version of the template: its <code>xdcToolsVersion</code> property, or
     * else the version of XDCtools among its products.
     *
     * @return the XDCtools version, or <code>null</code> if the template names none
     */
    public Version getXDCtoolsVersion() {
        String version = getTrimmedProperty(PROP__XDCTOOLS_VERSION);
        if (version != null) {
            return Version.parse(version);
        }
        for (ProductReference product : getNamedProducts()) {
            if (XDCManagedBuildCoreUtils.XDC_PRODUCT_TYPE_ID.equals(product.typeId)) {
                return product.version;
            }
        }
        return null;
    }

    /**
     * Returns the package repositories of the template's XDC path.
     *
     * @return a new list of repositories, or <code>null</code> if the template states no XDC path
     */
    public List<String> getXDCPath() {
        String xdcPath = getProperty(PROP__XDC_PATH);
        if (xdcPath == null) {
            return null;
        }
        List<String> repositories = new ArrayList<String>();
        for (String repository : xdcPath.split(LIST_SEPARATOR)) {
            repository = repository.trim();
            if (!repository.isEmpty()) {
                repositories.add(repository);
            }
        }
        return repositories;
    }

    /** @return the RTSC target, or <code>null</code> if the template states none */
    public String getTarget() {
        return getTrimmedProperty(PROP__TARGET);
    }

    /** @return the RTSC platform, or <code>null</code> if the template states none */
    public String getPlatform() {
        return getTrimmedProperty(PROP__PLATFORM);
    }

    /**
     * @return the RTSC platform as written, possibly with <code>$name$</code> tokens, or
     *         <code>null</code> if the template states none
     */
    public String getRawPlatform() {
        return getTrimmedProperty(PROP__RAW_PLATFORM);
    }

    /** @return the build profile, or <code>null</code> if the template states none */
    public String getBuildProfile() {
        return getTrimmedProperty(PROP__BUILD_PROFILE);
    }

    /**
     * @return <code>true</code> if the template is opaque: an RTSC application whose RTSC settings
     *         come only from the template
     */
    public boolean isOpaque() {
        return Boolean.parseBoolean(getTrimmedProperty(PROP__OPAQUE));
    }

    private Set<ProductReference> getNamedProducts() {
        Set<ProductReference> products = new LinkedHashSet<ProductReference>();
        String value = getProperty(PROP__PRODUCTS);
        if (value == null) {
            return products;
        }
        for (String entry : value.split(LIST_SEPARATOR)) {
            entry = entry.trim();
            int separator = entry.indexOf(':');
            String typeId = (separator >= 0) ? entry.substring(0, separator).trim() : entry;
            if (typeId.isEmpty()) {
                continue;
            }
            Version version = (separator >= 0) ? Version.parse(entry.substring(separator + 1).trim()) : Version.ZERO;
            products.add(new ProductReference(ProductDiscoveryManager.INSTANCE.resolveProductTypeId(typeId), version));
        }
        return products;
    }

    private String getTrimmedProperty(String key) {
        String value = getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }
}
