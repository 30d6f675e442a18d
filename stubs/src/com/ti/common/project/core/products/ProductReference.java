/* Stand-in for the host IDE framework's product reference (com.ti.common.project.core.products.ProductReference):
 * a product type id and version, as stored in configurations and preferences, resolved against the
 * installed products of ProductDiscoveryManager. */
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Refers to a version of a product type, whether installed or not.
 * <p>
 * A reference is served by the installed product of exactly its version; if that version is not
 * installed, by the lowest installed version newer than it. If neither exists, the product is
 * not installed and {@link #getError()} says so.
 */
public class ProductReference {

	/** Id of the product type. */
	public final String typeId;

	/** The referenced version. */
	public final Version version;

	/** Creates a reference to the given installed product. */
	public ProductReference(IProduct product) {
		this(product.getType().getId(), product.getVersion());
	}

	/** Creates a reference to a version of a product type. */
	public ProductReference(String typeId, Version version) {
		this.typeId = typeId;
		this.version = version != null ? version : Version.ZERO;
	}

	/**
	 * Returns the installed product that serves this reference: the exact version, else the lowest
	 * newer installed version; null when there is none.
	 */
	public IProduct getProduct() {
		IProductType type = ProductDiscoveryManager.INSTANCE.getProductType(typeId);
		if (type == null)
			return null;
		IProduct newer = null;
		for (IProduct product : ProductDiscoveryManager.INSTANCE.getProducts(type)) { // highest first
			if (product.getVersion().equals(version))
				return product;
			if (version.isOlderThan(product.getVersion()))
				newer = product;
		}
		return newer;
	}

	/** Returns the name of the product type, or its id when the type is not known. */
	public String getProductTypeDisplayName() {
		IProductType type = ProductDiscoveryManager.INSTANCE.getProductType(typeId);
		return type != null ? type.getName() : typeId;
	}

	/** Returns a message when no installed product serves this reference, else null. */
	public String getError() {
		if (getProduct() != null)
			return null;
		return NLS.bind("{0} is not installed.", toDisplayString()); //$NON-NLS-1$
	}

	/** Returns a message when another installed version serves this reference, else null. */
	public String getWarning() {
		IProduct product = getProduct();
		if (product == null || product.getVersion().equals(version))
			return null;
		return NLS.bind("Version {0} is not installed; version {1} is used instead.", //$NON-NLS-1$
				version.toDisplayString(), product.getVersion().toDisplayString());
	}

	/** Returns a message when versions newer than the referenced one are installed, else null. */
	public String getInfo() {
		IProductType type = ProductDiscoveryManager.INSTANCE.getProductType(typeId);
		if (type == null)
			return null;
		List<String> newer = new ArrayList<String>();
		for (IProduct product : ProductDiscoveryManager.INSTANCE.getProducts(type)) {
			if (version.isOlderThan(product.getVersion()))
				newer.add(product.getVersion().toDisplayString());
		}
		if (newer.isEmpty())
			return null;
		return NLS.bind("Newer versions are installed: {0}", String.join(", ", newer)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Returns "type name version", e.g. "XDCtools 3.30.1.25". */
	public String toDisplayString() {
		return getProductTypeDisplayName() + " " + version.toDisplayString(); //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProductReference))
			return false;
		ProductReference other = (ProductReference) obj;
		return typeId.equals(other.typeId) && version.equals(other.version);
	}

	@Override
	public int hashCode() {
		return typeId.hashCode() * 31 + version.hashCode();
	}

	@Override
	public String toString() {
		return typeId + ":" + version; //$NON-NLS-1$
	}
}
