package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;

/**
 * A reference to a version of an RTSC product type, resolved to an installed
 * {@link RTSCProductDescriptor}.
 */
public class RTSCProductReference extends ProductReference {

    /**
     * Creates a reference to the given installed product.
     */
    public RTSCProductReference(RTSCProductDescriptor product) {
        super(product);
    }

    /**
     * Creates a reference to a version of a product type.
     */
    public RTSCProductReference(String typeId, Version version) {
        super(typeId, version);
    }

    /**
     * Returns the id of the referenced product type.
     */
    public String getTypeId() {
        return this.typeId;
    }

    /**
     * Returns the referenced version.
     */
    public Version getVersion() {
        return this.version;
    }

    /**
     * Returns the referenced product type, or null if no RTSC product of that type has been seen.
     */
    public RTSCProductType getType() {
        return RTSCProductDiscoveryManager.INSTANCE.getProductType(this.typeId);
    }

    /**
     * Returns the installed RTSC product that serves this reference, or null if there is none.
     */
    @Override
    public RTSCProductDescriptor getProduct() {
        IProduct product = super.getProduct();
        if (product instanceof RTSCProductDescriptor)
            return (RTSCProductDescriptor) product;
        RTSCProduct rtscProduct = RTSCProduct.getAdapter(product);
        return rtscProduct != null ? rtscProduct.getDescriptor() : null;
    }
}
