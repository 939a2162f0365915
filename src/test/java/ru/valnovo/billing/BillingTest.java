/*
 * Tests the billing flow end to end. BillingService posts each store call to the main looper, and
 * the registry posts answers through each observer's handler, so each test idles a looper before
 * asserting. Recorder captures callbacks and the threads they ran on. Covered here: the one-time
 * check on first start, a refused purchase, delivery only to registered observers on their own
 * thread, and a recorded purchase that unlocks picture food and hides ads and buy controls until a
 * refund takes it back. The state lives in statics and shared preferences, so the After method
 * unregisters the recorder and closes game screens.
 */
package ru.valnovo.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.scoreloop.client.android.ui.p;

import market.Store;
import ru.valnovo.R;
import ru.valnovo.food.PictureFood;
import ru.valnovo.help.AboutActivity;
import ru.valnovo.menu.MenuActivity;
import ru.valnovo.prefs.PythonPreferences;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.view.CanvasSurfaceShadow;
import ru.valnovo.view.GameScreen;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Notes each callback with the thread it ran on. */
	static final class Recorder extends PurchaseObserver {
		/**
		 * The two lists grow together, so threads.get(i) is the thread that ran calls.get(i).
		 */
		final List<String> calls = new ArrayList<String>();
		final List<Thread> threads = new ArrayList<Thread>();

		Recorder(Handler handler) {
			// The shown PurchaseObserver constructor keeps only the handler, so a null activity is
			// enough here.
			super(null, handler);
		}

		private void note(String call) {
			calls.add(call);
			threads.add(Thread.currentThread());
		}

		public void onBillingSupported(boolean supported) {
			note("supported " + supported);
		}

		public void onRequestPurchaseFailed() {
			note("purchase failed");
		}

		public void onTransactionsRestored() {
			note("restored");
		}

		public void onPurchaseStateChanged(PurchaseState state) {
			note(state.toString());
		}
	}

	/**
	 * Bound to the main looper, so its callbacks arrive only when the test idles that looper.
	 */
	private final Recorder recorder = new Recorder(new Handler(Looper.getMainLooper()));

	/**
	 * The registry list is static, so a recorder left in it would also record answers caused by
	 * the next test.
	 */
	@After
	public void unregister() {
		PurchaseObserverRegistry.unregister(recorder);
		GameScreen.closeAll();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartChecksOnceThenNotAgain() {
		// Registered before the menu is built, so it also sees the answers posted during start-up.
		PurchaseObserverRegistry.register(recorder);
		ActivityController<MenuActivity> first = Robolectric.buildActivity(MenuActivity.class).setup();
		idle();
		assertTrue(GameSettings.billingChecked);
		assertTrue(GameSettings.billingPurchased);
		assertEquals("supported true", recorder.calls.get(0));
		assertTrue("transactions restored", recorder.calls.contains("restored"));
		// Once the first menu is torn down, the check is stored under InAppBillingChecked, and the
		// second start in this same test must post nothing at all.
		first.pause().stop().destroy();
		assertTrue(context.getSharedPreferences("PythonSettings", 0).getBoolean("InAppBillingChecked", false));

		recorder.calls.clear();
		Robolectric.buildActivity(MenuActivity.class).setup();
		idle();
		assertTrue("no second check", recorder.calls.isEmpty());
	}

	@Test
	public void buyOnAboutIsRefusedAndChangesNothing() {
		// The product is locked, and billingPurchased is set true the way AboutActivityTest's open
		// does for a supported store, so the buy controls show.
		GameSettings.setPythonKaa(false, context);
		GameSettings.billingPurchased = true;
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Registered after setup, so only the click's answers are recorded.
		PurchaseObserverRegistry.register(recorder);
		about.findViewById(R.id.unlock_button).performClick();
		// requestPurchase only posts, so nothing arrives before idling. Then the refusal fans out
		// only requestPurchaseFailed, leaving the flag and both controls as they were.
		assertTrue("the store answers afterwards", recorder.calls.isEmpty());
		idle();
		assertEquals("[purchase failed]", recorder.calls.toString());
		assertFalse(GameSettings.getPythonKaa());
		assertEquals(View.VISIBLE, about.findViewById(R.id.unlock_button).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.UnlockDescTextView).getVisibility());
	}

	@Test
	public void callbacksReachOnlyRegisteredObserversOnTheirHandler() throws Exception {
		// A separate HandlerThread shows that the callback runs on the observer's thread, not on
		// the main thread where the service ran the store call.
		HandlerThread thread = new HandlerThread("observer");
		thread.start();
		Recorder registered = new Recorder(new Handler(thread.getLooper()));
		Recorder unregistered = new Recorder(new Handler(Looper.getMainLooper()));
		PurchaseObserverRegistry.register(registered);
		PurchaseObserverRegistry.register(unregistered);
		// Removing an observer right after adding it must keep it from getting anything.
		PurchaseObserverRegistry.unregister(unregistered);
		BillingService service = new BillingService();
		service.setContext(context);
		service.checkBillingSupported();
		// The order matters: idling the main looper runs the store check, which posts to the
		// observer thread; idling that looper then runs the callback.
		idle();
		shadowOf(thread.getLooper()).idle();
		assertEquals("supported true", registered.calls.get(0));
		for (Thread t : registered.threads)
			assertSame(thread, t);
		assertTrue(unregistered.calls.isEmpty());
		PurchaseObserverRegistry.unregister(registered);
		thread.quit();
	}

	@Test
	@Config(shadows = CanvasSurfaceShadow.class)
	public void recordedPurchaseUnlocksThenRefundTakesItBack() throws Exception {
		// The product is recorded as bought before the menu starts, so the start-up restore
		// reports PURCHASED. The finally block records REFUNDED even when an assert fails, so no
		// later test sees it bought.
		Store.record("fancy_food1", Store.PURCHASED);
		try {
			Robolectric.buildActivity(MenuActivity.class).setup().pause().stop().destroy();
			idle();
			// purchaseStateChanged sets the flag both in memory and in the PythonSettings file.
			assertTrue(GameSettings.getPythonKaa());
			assertTrue(context.getSharedPreferences("PythonSettings", 0).getBoolean("PythonKaa", false));

			MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
			// With the product bought, the banner is gone and the fourth item loses its "Remove
			// ads" suffix.
			assertEquals(View.GONE, menu.findViewById(R.id.adv).getVisibility());
			assertEquals("Help / About", menu.getListView().getAdapter().getItem(3));
			assertTrue(p.a);

			// The buy button and food image are hidden, while the About tab itself still shows.
			AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
			assertEquals(View.INVISIBLE, about.findViewById(R.id.unlock_button).getVisibility());
			assertEquals(View.INVISIBLE, about.findViewById(R.id.foodImageView).getVisibility());
			TabHost tabs = (TabHost) about.findViewById(R.id.about_tab_host);
			tabs.setCurrentTabByTag("About");
			assertEquals(View.VISIBLE, about.findViewById(R.id.AboutTabScrollView).getVisibility());

			PythonPreferences prefs = Robolectric.buildActivity(PythonPreferences.class).setup().get();
			// The simple-food option stays enabled, and the food colour option still depends on
			// it.
			assertTrue(prefs.getPreferenceManager().findPreference("LP_simple_food").isEnabled());
			assertEquals("LP_simple_food", prefs.getPreferenceManager().findPreference("LP_food_color").getDependency());

			// The purchase turned simple food off, so a new game places picture food.
			assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LP_simple_food", true));
			GameScreen game = GameScreen.start(1);
			assertTrue("picture food", game.field("food") instanceof PictureFood);
			game.close();
		} finally {
			Store.record("fancy_food1", Store.REFUNDED);
		}
		// A fresh service restores again, and the REFUNDED record now clears the flag in memory
		// and in the stored file.
		BillingService service = new BillingService();
		service.setContext(context);
		service.restoreTransactions();
		idle();
		assertFalse("refunded", GameSettings.getPythonKaa());
		assertFalse(context.getSharedPreferences("PythonSettings", 0).getBoolean("PythonKaa", true));
	}
}
