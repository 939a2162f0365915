/*
 * Reacts to billing callbacks for AboutActivity by toggling its buy button, unlock description and
 * food image: PURCHASED hides all three, and any other state shows them. The other callbacks are
 * left empty.
 */
package ru.valnovo.help;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import ru.valnovo.billing.PurchaseObserver;
import ru.valnovo.billing.PurchaseState;

final class AboutPurchaseObserver extends PurchaseObserver {
	final AboutActivity activity;

	public AboutPurchaseObserver(AboutActivity aboutActivity, Handler handler) {
		super(aboutActivity, handler);
		activity = aboutActivity;
	}

	// don't care, since we have requested nothing
	@Override
	public final void onBillingSupported(boolean allowed) {
	}

	/**
	 * Empty, so a failed purchase request leaves the purchase views as they are.
	 */
	@Override
	public final void onRequestPurchaseFailed() {
	}

	// don't care, since we have requested nothing
	@Override
	public final void onTransactionsRestored() {
	}

	// something changed about this product
	@Override
	public final void onPurchaseStateChanged(PurchaseState purchaseState) {
		Log.e("About activity", "onPurchaseStateChange");
		// Any state other than PURCHASED falls to the else branch and makes the views visible
		// again.
		if (purchaseState == PurchaseState.PURCHASED) {
			activity.buyButton.setVisibility(View.INVISIBLE);
			activity.unlockDescView.setVisibility(View.INVISIBLE);
			activity.foodImageView.setVisibility(View.INVISIBLE);
			Log.e("About activity", "Hidden button");
		} else {
			activity.buyButton.setVisibility(View.VISIBLE);
			activity.unlockDescView.setVisibility(View.VISIBLE);
			activity.foodImageView.setVisibility(View.VISIBLE);
			Log.e("About activity", "Showed button");
		}
	}
}
