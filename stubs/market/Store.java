// Stand-in for the app store's billing service. Billing is supported, nothing is paid for, and a
// purchase request is refused as unpaid. Only a test's own call to record() makes the store
// report a product's state.
package market;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Store {
	/** The states the store reports, by their index. */
	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;
	public static final int REFUNDED = 2;

	private static final Map<String, Integer> states = new LinkedHashMap<String, Integer>();

	public static boolean isBillingSupported() {
		return true;
	}

	/** Checkout: no payment can be made here, so the request is refused. */
	public static boolean requestPurchase(String productId) {
		return false;
	}

	/** Product id to state, for every product the store knows of for this user. */
	public static synchronized Map<String, Integer> restoreTransactions() {
		return new LinkedHashMap<String, Integer>(states);
	}

	/** For tests only: what the store reports for a product from now on. */
	public static synchronized void record(String productId, int state) {
		states.put(productId, state);
	}
}
