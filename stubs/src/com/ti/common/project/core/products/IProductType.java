/* Stand-in for the host IDE framework's product type interface (com.ti.common.project.core.products.IProductType). */
package com.ti.common.project.core.products;

/**
 * A kind of installable product, e.g. XDCtools; each installed product is of one type.
 */
public interface IProductType {
	/** Returns the unique id of the type, e.g. {@code com.ti.rtsc.XDCtools}. */
	String getId();

	/** Returns the display name of the type. */
	String getName();
}
