/* Stand-in for the host IDE framework's generic product discovery manager
 * (com.ti.common.project.core.products.ProductDiscoveryManager): it asks the registered product
 * providers (e.g. the RTSC product discovery of the plug-in) for the installed product types and
 * products. */
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IPath;

/**
 * Gathers the installed products of all registered {@link IProductProvider}s.
 */
public class ProductDiscoveryManager {

	/** The singleton. */
	public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

	/**
	 * A source of installed products, e.g. a discovery that scans install folders.
	 */
	public interface IProductProvider {
		/** Returns the product types this provider knows products of. */
		Collection<? extends IProductType> getProductTypes();

		/** Returns the installed products of the given type, highest version first. */
		Collection<? extends IProduct> getProducts(IProductType type);

		/** Returns the folders that are searched for installed products. */
		List<IPath> getDiscoveryPath();

		/** Replaces the folders that are searched for installed products, and searches them. */
		void setDiscoveryPath(List<IPath> discoveryPath);

		/** Searches the discovery path again. */
		void rediscover();
	}

	private final List<IProductProvider> providers = new CopyOnWriteArrayList<IProductProvider>();

	/** Registers a provider; a provider registered twice is kept once. */
	public void addProvider(IProductProvider provider) {
		if (!providers.contains(provider))
			providers.add(provider);
	}

	/** Returns a new, modifiable set of the product types of all providers. */
	public Set<IProductType> getProductTypes() {
		Set<IProductType> types = new LinkedHashSet<IProductType>();
		for (IProductProvider provider : providers)
			types.addAll(provider.getProductTypes());
		return types;
	}

	/** Returns the installed products of the type, highest version first. */
	public Set<IProduct> getProducts(IProductType type) {
		List<IProduct> products = new ArrayList<IProduct>();
		if (type != null) {
			for (IProductProvider provider : providers)
				products.addAll(provider.getProducts(type));
		}
		products.sort(Comparator.comparing(IProduct::getVersion).reversed());
		return new LinkedHashSet<IProduct>(products);
	}

	/**
	 * Returns the id of the known product type that matches the id (ids match ignoring case), or
	 * the id itself if no known type matches.
	 */
	public String resolveProductTypeId(String typeId) {
		IProductType type = getProductType(typeId);
		return type != null ? type.getId() : typeId;
	}

	/** Returns the known product type with the id (ignoring case), or null. */
	public IProductType getProductType(String typeId) {
		if (typeId == null)
			return null;
		IProductType caseInsensitiveMatch = null;
		for (IProductType type : getProductTypes()) {
			if (type.getId().equals(typeId))
				return type;
			if (caseInsensitiveMatch == null && type.getId().equalsIgnoreCase(typeId))
				caseInsensitiveMatch = type;
		}
		return caseInsensitiveMatch;
	}

	/** Returns the highest installed version of the type, or {@link Version#ZERO} if none is installed. */
	public Version getHighestAvailableVersion(IProductType type) {
		Set<IProduct> products = getProducts(type);
		return products.isEmpty() ? Version.ZERO : products.iterator().next().getVersion();
	}

	/** Returns the installed product of the type with exactly this version, or null. */
	public IProduct getProduct(IProductType type, Version version) {
		for (IProduct product : getProducts(type)) {
			if (product.getVersion().equals(version))
				return product;
		}
		return null;
	}
}
