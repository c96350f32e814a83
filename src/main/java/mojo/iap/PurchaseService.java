/*
 * PurchaseService turns store outcomes for open, restore and purchase into numbered events, which
 * it posts through DeferredCall on the single recorded instance. Store code reports these outcomes
 * by calling the static methods. The constructor records the latest instance, so one must be built
 * before any static method runs. Nothing is posted when no listener is attached, but openComplete
 * still marks billing as supported, and isOpen reports that flag.
 */
package mojo.iap;

import commerce.Transaction;

import net.brinevio.evac.DeferredCall;

import mojo.Platform;
import mojo.EventSource;
import mojo.Log;

public abstract class PurchaseService extends EventSource {

	public static final int EVENT_OPEN_FAILED = 1;
	public static final int EVENT_OPEN_COMPLETED = 2;
	public static final int EVENT_RESTORE_FAILED = 3;
	public static final int EVENT_RESTORE_COMPLETED = 4;
	public static final int EVENT_UPDATE_TRANSACTIONS = 5;

	public static final Transaction[] EMPTY_TRANSACTIONS = new Transaction[0];

	/**
	 * This is set by the constructor, and the last service built receives every static callback.
	 */
	private static PurchaseService instance;

	public boolean billingSupported;

	public static void purchaseCompleted (String purchaseData) {
		// The method returns before building a transaction when no listener would receive the
		// event.
		if (!instance.hasAnyListener()) return;
		final Transaction t = new Transaction();
		// 0 = purchased
		t.type = 0;
		t.data = purchaseData;
		Log log = Platform.log;
		System.currentTimeMillis();
		updateTransactions(new Transaction[] {t});
	}

	public static void purchaseFailed (String purchaseData) {
		if (!instance.hasAnyListener()) return;
		final Transaction t = new Transaction();
		// 1 = failed
		t.type = 1;
		t.data = purchaseData;
		updateTransactions(new Transaction[] {t});
	}

	public PurchaseService() {
		instance = this;
	}

	public abstract void open();
	public abstract void requestPurchase(String sku);
	public abstract void requestRestore();

	public boolean canMakePayments() {
		return true;
	}

	private static void dispatchDeferredEvent (EventSource source, int eventType, Object message) {
		DeferredCall.post(source, eventType, message);
	}

	public static void openComplete() {
		// This flag is set even when no listener is attached, so isOpen becomes true regardless.
		instance.billingSupported = true;
		if (instance.hasAnyListener()) {
			dispatchDeferredEvent(instance, EVENT_OPEN_COMPLETED, null);
		}
	}

	public static void openFailed() {
		if (instance.hasAnyListener()) {
			dispatchDeferredEvent(instance, EVENT_OPEN_FAILED, null);
		}
	}

	public static void restoreComplete(Transaction[] msg) {
		if (instance.hasAnyListener()) {
			dispatchDeferredEvent(instance, EVENT_RESTORE_COMPLETED, msg);
		}
	}

	public static void restoreCompleteEmpty() {
		// This passes the one shared zero-length array, so listeners get a non-null payload when
		// nothing is restored.
		restoreComplete(EMPTY_TRANSACTIONS);
	}

	public static void restoreFailed() {
		if (instance.hasAnyListener()) {
			dispatchDeferredEvent(instance, EVENT_RESTORE_FAILED, null);
		}
	}

	public static void updateTransactions(Transaction[] msg) {
		if (instance.hasAnyListener()) {
			dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTIONS, msg);
		}
	}

	public final boolean isOpen() {
		return billingSupported;
	}

}
