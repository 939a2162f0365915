/*
 * Shows a three-tab help screen (Help, About, ChangeLog). When GameSettings.getPythonKaa() is
 * false and GameSettings.billingPurchased is true, it also shows a buy button, and
 * AboutPurchaseObserver hides or shows that button as purchase states arrive. In that case
 * onCreate builds the billing service and observer. onStart and onStop register and unregister the
 * observer, and onDestroy unbinds the service, each behind a null check so the other case skips
 * them. A video button appears only if the device can open GameSettings.videoUri.
 */
package ru.valnovo.help;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.valnovo.R;
import ru.valnovo.billing.BillingService;
import ru.valnovo.billing.PurchaseObserverRegistry;
import ru.valnovo.snake.GameSettings;

public class AboutActivity extends Activity implements View.OnClickListener {
	/**
	 * Left null unless onCreate takes the billing branch; PurchaseClickListener calls
	 * requestPurchase on it, and onDestroy unbinds it and sets it back to null.
	 */
	BillingService billingService;
	/**
	 * The buy button, its description and the food image are package-private so
	 * AboutPurchaseObserver can toggle all three together.
	 */
	Button buyButton;
	TextView unlockDescView;
	ImageView foodImageView;

	/**
	 * Built once per instance so the same intent is used both to probe for handlers in onCreate
	 * and to launch on click.
	 */
	private final Intent videoIntent = new Intent(Intent.ACTION_VIEW,
			GameSettings.videoUri);

	@Override
	public void onClick(View v) {
		// Only the video button routes here; the buy button has its own PurchaseClickListener.
		switch (v.getId()) {
		case R.id.video_button:
			startActivity(videoIntent);
			break;
		}
	}

	private Handler handler;
	private AboutPurchaseObserver purchaseObserver;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about_layout);
		buyButton = (Button) findViewById(R.id.unlock_button);
		unlockDescView = (TextView) findViewById(R.id.UnlockDescTextView);
		foodImageView = (ImageView) findViewById(R.id.foodImageView);
		// Same condition as the tab title choice below and MenuActivity's menu title; when false,
		// the three purchase views are hidden and the billing objects stay null.
		if (!GameSettings.getPythonKaa() && GameSettings.billingPurchased) {
			handler = new Handler();
			purchaseObserver = new AboutPurchaseObserver(this, handler);
			billingService = new BillingService();
			billingService.setContext(this);

			buyButton.setOnClickListener(new PurchaseClickListener(this));

		} else {
			buyButton.setVisibility(View.INVISIBLE);
			unlockDescView.setVisibility(View.INVISIBLE);
			foodImageView.setVisibility(View.INVISIBLE);
		}

		final Resources resources = getResources();
		final String tab_title_help = getString(R.string.tab_title_help);
		final String tab_title_about;
		if (!GameSettings.getPythonKaa() && GameSettings.billingPurchased) {
			tab_title_about = getString(R.string.tab_title_remove_ads);
		} else {
			tab_title_about = getString(R.string.tab_title_about);
		}

		final String tab_title_changelog = getString(R.string.tab_title_change_log);

		final Drawable dHelp = resources.getDrawable(R.drawable.help_icon);
		final Drawable dAbout = resources.getDrawable(R.drawable.about);
		final Drawable dChangeLog = resources.getDrawable(R.drawable.change_log);

		final TabHost host = (TabHost) findViewById(R.id.about_tab_host);
		// A TabHost found with findViewById must be set up before addTab can be called.
		host.setup();

		host.addTab(host.newTabSpec("Help").setIndicator(tab_title_help, dHelp)
				.setContent(R.id.HelpTabScrollView));

		host.addTab(host.newTabSpec("About")
				.setIndicator(tab_title_about, dAbout)
				.setContent(R.id.AboutTabScrollView));
		host.addTab(host.newTabSpec("ChangeLog")
				.setIndicator(tab_title_changelog, dChangeLog)
				.setContent(R.id.HistoryScrollView));

		// "Help" must match a tag passed to newTabSpec above.
		host.setCurrentTabByTag("Help");
		final PackageManager pm = getPackageManager();
		final View video_button = findViewById(R.id.video_button);
		final int flags = PackageManager.MATCH_DEFAULT_ONLY;

		// Counts both activities and services that accept the video intent with
		// MATCH_DEFAULT_ONLY; if the sum is 0, startActivity would have no target, so the button
		// is removed.
		final int appsSize = pm.queryIntentActivities(videoIntent, flags)
				.size();
		final int servicesSize = pm.queryIntentServices(videoIntent,
				flags).size();

		if (appsSize + servicesSize > 0) {
			video_button.setVisibility(View.VISIBLE);
			video_button.setOnClickListener(this);
		} else {
			// GONE rather than INVISIBLE so the button takes no layout space.
			video_button.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingService != null) {
			billingService.unbind();
			billingService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	/**
	 * purchaseObserver exists only when onCreate took the billing branch, so registering here and
	 * unregistering in onStop are skipped otherwise.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (purchaseObserver != null) {
			PurchaseObserverRegistry.register(purchaseObserver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (purchaseObserver != null) {
			PurchaseObserverRegistry.unregister(purchaseObserver);
		}
	}
}
