package ru.valnovo.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers while registered in PurchaseObserverRegistry. Every callback runs
 * on the UI thread through the handler given here.
 */
public abstract class PurchaseObserver {
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onRequestPurchaseFailed();

	public abstract void onTransactionsRestored();

	public abstract void onPurchaseStateChanged(PurchaseState purchaseState);

	final void post(Runnable callback) {
		handler.post(callback);
	}
}
