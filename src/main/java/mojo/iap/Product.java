/*
 * Product holds store catalogue entries in a shared static array and looks them up by a linear
 * scan, returning the first match or null.
 */
package mojo.iap;

import mojo.Base;
import mojo.Platform;

public class Product extends Base {

	/**
	 * This shared catalogue is scanned by findBySku and findByStoreKey, so it must be assigned
	 * before either is called, or reading its length throws a NullPointerException.
	 */
	public static Product[] products;

	public byte type;
	public String sku;
	public String title;
	public String storeKey;

	public String getSku () {
		return sku;
	}

	/** A catalogue entry is not owned; a purchased transaction is. */
	public boolean isOwned () {
		return false;
	}

	/** The first of products whose sku matches, or null. */
	public static Product find (Product[] products, String sku) {
		// This goes through getSku, so a subclass that overrides it is matched on its own value,
		// while findBySku reads the field directly.
		for (int i = 0; i < products.length; i++) {
			if (Platform.stringsEqual(sku, products[i].getSku())) {
				return products[i];
			}
		}
		return null;
	}

	public static Product findBySku (String sku) {
		for (int i = 0; i < products.length; i++) {
			final Product product = products[i];
			if (Platform.stringsEqual(sku, product.sku)) {
				return product;
			}
		}
		return null;
	}

	public static Product findByStoreKey (String storeKey) {
		for (int i = 0; i < products.length; i++) {
			final Product product = products[i];
			if (Platform.stringsEqual(storeKey, product.storeKey)) {
				return product;
			}
		}
		return null;
	}

}
