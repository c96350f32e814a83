// Stands in for the store's billing service (not rebuilt): it opens, answers every purchase unpaid and restores nothing.
package host;

import commerce.Transaction;

import mojo.iap.PurchaseService;

/**
 * The store's side of mojo.iap.PurchaseService, made by the game's start (GameActivity). Only a
 * test's own call to pay(productId) makes it answer paid: then a purchase of that product completes
 * and a restore returns it.
 */
public final class BillingStandIn extends PurchaseService
{
	private String paid;

	/** Test use: from now on the store answers paid for productId. */
	public void pay(String productId)
	{
		paid = productId;
	}

	@Override
	public void open()
	{
		openComplete();
	}

	@Override
	public void requestPurchase(String sku)
	{
		if (sku != null && sku.equals(paid)) purchaseCompleted(sku);
		else purchaseFailed(sku);
	}

	@Override
	public void requestRestore()
	{
		if (paid == null)
		{
			restoreCompleteEmpty();
			return;
		}
		Transaction t = new Transaction();
		t.type = 0;
		t.data = paid;
		updateTransactions(new Transaction[] {t});
		restoreComplete(new Transaction[] {t});
	}
}
