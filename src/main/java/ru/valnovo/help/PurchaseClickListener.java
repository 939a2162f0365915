package ru.valnovo.help;

import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * Starts a purchase from the About screen's buy button.
 */
final class PurchaseClickListener implements View.OnClickListener {
	final AboutActivity activity;

	PurchaseClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	// This method is called when the "Purchase Item" button is clicked
	// Sends a request to the billing service to buy a specific item
	public final void onClick(View v) {
		FlurryAgent.logEvent("Purchase attempt");
		// Only attached when AboutActivity created billingService.
		activity.billingService.requestPurchase("fancy_food1");

	}
}
