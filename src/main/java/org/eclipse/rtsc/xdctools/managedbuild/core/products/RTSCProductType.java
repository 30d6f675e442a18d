package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.products.IProductType;

/**
 * A type of RTSC product, e.g. XDCtools.
 * <p>
 * {@link RTSCProductDiscoveryManager} keeps one instance per id, so types may be compared by
 * identity; {@link #equals(Object)} compares ids.
 */
public final class RTSCProductType implements IProductType {

    private final String id;
    private final String name;

    /**
     * Creates a product type. Use {@link RTSCProductDiscoveryManager#internProductType(String, String)}
     * to get the shared instance for an id.
     */
    RTSCProductType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RTSCProductType && ((RTSCProductType) obj).id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
