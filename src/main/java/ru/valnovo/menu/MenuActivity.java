/*
 * Main menu screen that builds a list menu from parallel title and action lists, switches between
 * main and play submenus, and starts the game, settings, About or leaderboard screens. onCreate
 * loads GameSettings and sets up billing when billing is unchecked or was already found supported,
 * starting the supported check only if it is still unchecked. MenuPurchaseObserver records the
 * answer into GameSettings. onResume rereads the default game mode preference and rebuilds the
 * main menu, while onStart and onStop register and unregister the observer.
 */
package ru.valnovo.menu;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.ui.p;
import com.smaato.soma.BannerView;

import java.util.ArrayList;
import java.util.List;

import ru.valnovo.R;
import ru.valnovo.billing.BillingService;
import ru.valnovo.billing.PurchaseObserverRegistry;
import ru.valnovo.help.AboutActivity;
import ru.valnovo.prefs.PythonPreferences;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.view.GameActivity;

public class MenuActivity extends ListActivity implements View.OnKeyListener {
	/**
	 * itemTitles and itemActions are filled together by addMenuItem, so index i in one matches
	 * index i in the other and a list position maps straight to its action.
	 */
	private final List<String> itemTitles = new ArrayList<String>(10);
	private final List<Integer> itemActions = new ArrayList<Integer>(10);


	/**
	 * Either MAIN_MENU or PLAY_MENU; onKey reads it to decide whether Back is handled here.
	 */
	private int currentMenu = 0;
	private final static int MAIN_MENU = 0;
	private final static int PLAY_MENU = 1;

	private final static int ACTION_RESUME = 0;
	private final static int ACTION_NEW_GAME = 1;
	private final static int ACTION_EXIT = 2;
	private final static int ACTION_HELP_ABOUT = 3;

	private final static int ACTION_SETTINGS = 5;
	private final static int ACTION_HIGHSCORES = 6;
	private final static int ACTION_NEW_GAME_CAROUSEL = 8;
	private final static int ACTION_NEW_GAME_CHALLENGE = 9;

	// For Billing
	BillingService billingService = null;
	/**
	 * Both stay null when billing is checked and not supported; onStart and onStop test for null.
	 */
	private MenuPurchaseObserver purchaseObserver;
	private Handler handler;

	private int defaultGameMode = -1;
	private BannerView bannerView = null;

	/**
	 * Modes 0 and 1 pass through as the "game_mode" extra and anything else becomes 1, so
	 * startGame(7) launches mode 1. Saved state is cleared first so the game starts fresh.
	 */
	private void startGame(int gameMode) {
		final Intent intent = new Intent(this, GameActivity.class);
		GameSettings.clearState(this);
		switch (gameMode) {
		case 0:
			intent.putExtra("game_mode", 0);
			break;
		case 1:
			intent.putExtra("game_mode", 1);
			break;
		default:
			intent.putExtra("game_mode", 1);
			break;
		}

		startActivity(intent);
	}

	private void addMenuItem(int titleResId, int action) {
		itemTitles.add(getString(titleResId));
		itemActions.add(action);
	}

	/**
	 * When p.b().b() is false the action runs at once; otherwise it is wrapped in
	 * LoginCheckContinuation and handed to p.b().a, and runs only if that calls back with true.
	 */
	public static void runAfterLogin(Activity activity, Runnable action) {
		Continuation continuation;

		if (!p.b().b()) {
			action.run();
		} else {
			continuation = new LoginCheckContinuation(action);
			p.b().a(activity, continuation);
		}
	}

	private void showMenu(int menuId) {
		currentMenu = menuId;
		itemTitles.clear();
		itemActions.clear();

		switch (menuId) {
		case MAIN_MENU:
			// The resume item is optional, so positions shift: with a saved state position 0 is
			// Resume, and without one it is New game.
			if (GameSettings.isStateSaved(this)) {
				addMenuItem(R.string.menu_resume, ACTION_RESUME);
			}
			addMenuItem(R.string.menu_new_game, ACTION_NEW_GAME);
			addMenuItem(R.string.menu_highscores, ACTION_HIGHSCORES);
			addMenuItem(R.string.menu_prefs, ACTION_SETTINGS);
			if (!GameSettings.getPythonKaa() && GameSettings.billingPurchased) {
				addMenuItem(R.string.menu_help_about, ACTION_HELP_ABOUT);
			} else {
				addMenuItem(R.string.menu_help_about_unlocked, ACTION_HELP_ABOUT);
			}
			addMenuItem(R.string.menu_exit, ACTION_EXIT);
			break;
		case PLAY_MENU:
			addMenuItem(R.string.menu_carousel, ACTION_NEW_GAME_CAROUSEL);
			addMenuItem(R.string.menu_challenge, ACTION_NEW_GAME_CHALLENGE);
			break;
		}
		// The adapter wraps itemTitles, which is cleared and refilled on each call, so a new
		// adapter is set each time.
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, itemTitles));
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		GameSettings.loadSettings(this);
		p.a=GameSettings.getPythonKaa();

		// A service is created if billing has not yet been checked, or if an earlier check found
		// it supported; the check itself runs only while unchecked.
		if (!GameSettings.billingChecked || GameSettings.billingPurchased) {
			handler = new Handler();
			purchaseObserver = new MenuPurchaseObserver(this, handler);
			billingService = new BillingService();
			billingService.setContext(this);
		}
		if (!GameSettings.billingChecked) {
			if (billingService != null) {
				billingService.checkBillingSupported();
			}
		}

		if (GameSettings.firstStart) {
			startActivity(new Intent(this, AboutActivity.class));
			GameSettings.saveSettings(this);
		}

		if (!GameSettings.getPythonKaa()) {
			bannerView = (BannerView) this.findViewById(R.id.adv);
			GameSettings.reloadBanner(bannerView);
		} else {
			findViewById(R.id.adv).setVisibility(View.GONE);
		}
		getListView().setOnKeyListener(this);

		// Skipped when the activity is recreated from a saved state, for example after rotation,
		// so p.b().a() runs once per fresh start.
		if (savedInstanceState == null) {
			p.b().a();
		}
	}

	@Override
	protected void onDestroy() {
		if (billingService != null) {
			billingService.unbind();
			billingService = null;
		}
		GameSettings.saveSettings(this);
		super.onDestroy();
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Back in the play submenu returns to the main menu and is consumed; in the main menu
		// false is returned, so the default Back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (currentMenu) {
			case PLAY_MENU:
				showMenu(MAIN_MENU);
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes itemActions, which matches the shown list because both were filled by
		// the same showMenu call.
		int action = itemActions.get(position);
		switch (action) {
		case ACTION_RESUME:
			Intent intent = new Intent(this, GameActivity.class);
			intent.putExtra("game_mode", GameSettings.getGameMode(this));
			startActivity(intent);
			break;
		case ACTION_NEW_GAME:
			// -1 means no default mode was set, so the player picks one from the play submenu; 0
			// or 1 starts that mode directly.
			if (defaultGameMode == -1) {
				showMenu(PLAY_MENU);
			} else {
				startGame(defaultGameMode);
			}
			break;
		case ACTION_EXIT:
			finish();
			break;
		case ACTION_SETTINGS:
			startActivity(new Intent(this, PythonPreferences.class));
			break;
		case ACTION_HELP_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case ACTION_HIGHSCORES:
			runAfterLogin(this, new ShowLeaderboardRunnable(this));
			break;
		case ACTION_NEW_GAME_CAROUSEL:
			startGame(0);
			break;
		case ACTION_NEW_GAME_CHALLENGE:
			startGame(1);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bannerView != null) {
			bannerView.b(false);
		}
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bannerView != null) {
			bannerView.b(true);
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MenuActivity.this);
		// Only "0" and "1" give a default mode; an empty or any other string yields -1, so ""
		// gives -1.
		String gameModeString = settings.getString("LP_defaultGameMode", "");
		if ("0".equals(gameModeString))
			defaultGameMode = 0;
		else if ("1".equals(gameModeString))
			defaultGameMode = 1;
		else
			defaultGameMode = -1;
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// Rebuilt on every resume so the Resume item reflects whether a state is now saved, and
		// currentMenu returns to MAIN_MENU.
		showMenu(MAIN_MENU);
	}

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
