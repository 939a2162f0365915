/*
 * Receives billing callbacks for MenuActivity. The supported check records its answer in
 * GameSettings and, when billing is allowed, asks the activity's live billing service to restore
 * transactions. Purchase state changes are only logged.
 */
package ru.valnovo.menu;

import android.os.Handler;
import android.util.Log;

import ru.valnovo.billing.PurchaseObserver;
import ru.valnovo.billing.PurchaseState;
import ru.valnovo.snake.GameSettings;

final class MenuPurchaseObserver extends PurchaseObserver {
	final MenuActivity activity;

	public MenuPurchaseObserver(MenuActivity menuActivity, Handler handler) {
		super(menuActivity, handler);
		activity = menuActivity;
	}

	@Override
	public final void onBillingSupported(boolean allowed) {
		Log.e("PythonBilling", "supported: " + allowed);
		// billingChecked stops later onCreate calls from rechecking, and billingPurchased holds
		// the allowed flag that gates billing setup and the menu and About screens.
		GameSettings.billingChecked = true;
		GameSettings.billingPurchased = allowed;
		if (allowed) {
			if (activity.billingService != null) {
				activity.billingService.restoreTransactions();
				Log.e("PythonBilling", "restoreTransactions");
			}
		}
	}

	// don't care, since we have requested nothing
	@Override
	public final void onRequestPurchaseFailed() {
	}

	@Override
	public final void onTransactionsRestored() {
	}

	@Override
	public final void onPurchaseStateChanged(PurchaseState purchaseState) {
		if (purchaseState == PurchaseState.PURCHASED) {
			Log.e("PythonBilling", "Menu Activity onPurchaseStateChange: PURCHASED");
		} else {
			Log.e("PythonBilling", "Menu Activity onPurchaseStateChange: not purchased");
		}
	}
}
