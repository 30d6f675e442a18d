/* Stand-in for the host IDE framework's installed-product interface (com.ti.common.project.core.products.IProduct). */
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

/**
 * One installed product: a version of a product type at an install location.
 */
public interface IProduct {
	/** Returns the product's type. */
	IProductType getType();

	/** Returns the product's version. */
	Version getVersion();

	/** Returns the absolute install location. */
	IPath getLocation();
}
