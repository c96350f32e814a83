/*
 * Presents a store transaction as a Product, so listeners read its data string as the SKU and type
 * 0 as owned.
 */
package commerce;

import mojo.iap.Product;

/**
 * A store transaction, sent to the listeners as a Product: the product its data names, type 0
 * purchased, 1 failed.
 */
public class Transaction extends Product
{
	public String data;

	@Override
	public String getSku()
	{
		return data;
	}

	@Override
	public boolean isOwned()
	{
		return type == 0;
	}
}
