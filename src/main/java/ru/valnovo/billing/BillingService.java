package ru.valnovo.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import market.Store;
import ru.valnovo.prefs.PythonPreferences;
import ru.valnovo.snake.GameSettings;

/**
 * The app's billing client. Each request goes to the store after the call returns, and the answer
 * is handed to the registered observers. The state reported for the product is what sets the
 * premium flag in GameSettings; a purchase also turns simple food off.
 */
public class BillingService {
	private static final String PRODUCT_ID = "fancy_food1";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public void checkBillingSupported() {
		handler.post(new Runnable() {
			public void run() {
				PurchaseObserverRegistry.billingSupported(Store.isBillingSupported());
			}
		});
	}

	public void restoreTransactions() {
		handler.post(new Runnable() {
			public void run() {
				for (Map.Entry<String, Integer> e : Store.restoreTransactions().entrySet())
					purchaseStateChanged(e.getKey(), PurchaseState.valueOf(e.getValue()));
				PurchaseObserverRegistry.transactionsRestored();
			}
		});
	}

	public void requestPurchase(final String productId) {
		handler.post(new Runnable() {
			public void run() {
				if (!Store.requestPurchase(productId))
					PurchaseObserverRegistry.requestPurchaseFailed();
			}
		});
	}

	/** Lets go of the screen: answers still on their way no longer change the stored flag. */
	public void unbind() {
		context = null;
	}

	private void purchaseStateChanged(String productId, PurchaseState state) {
		if (PRODUCT_ID.equals(productId)) {
			GameSettings.setPythonKaa(state == PurchaseState.PURCHASED, context);
			// The unlocked picture food shows at once.
			if (state == PurchaseState.PURCHASED)
				PythonPreferences.disableSimpleFood(context);
			PurchaseObserverRegistry.purchaseStateChanged(state);
		}
	}
}
