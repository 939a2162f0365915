/*
 * Holds one static list of observers and fans each store answer out to them. Every notify method
 * walks the list under the class lock and posts a Runnable through each observer's own handler, so
 * the callback runs later on that handler's thread rather than inside the loop. Register and
 * unregister take the same lock, so the list never changes during a fan-out.
 */
package ru.valnovo.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The observers that receive the store's answers. Screens register in onStart and unregister in
 * onStop; an answer reaches those registered when it arrives.
 */
public final class PurchaseObserverRegistry {
	private static final List<PurchaseObserver> observers = new ArrayList<PurchaseObserver>();

	public static synchronized void register(PurchaseObserver observer) {
		// A second registration of the same observer is ignored, so each answer reaches it once.
		if (!observers.contains(observer))
			observers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		observers.remove(observer);
	}

	static synchronized void billingSupported(final boolean supported) {
		for (final PurchaseObserver o : observers)
			o.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported);
				}
			});
	}

	static synchronized void requestPurchaseFailed() {
		for (final PurchaseObserver o : observers)
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseFailed();
				}
			});
	}

	static synchronized void transactionsRestored() {
		for (final PurchaseObserver o : observers)
			o.post(new Runnable() {
				public void run() {
					o.onTransactionsRestored();
				}
			});
	}

	static synchronized void purchaseStateChanged(final PurchaseState state) {
		for (final PurchaseObserver o : observers)
			o.post(new Runnable() {
				public void run() {
					o.onPurchaseStateChanged(state);
				}
			});
	}
}
