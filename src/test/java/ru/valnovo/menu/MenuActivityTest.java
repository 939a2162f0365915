/*
 * Tests the main menu by clicking list items by title and reading the next started intent. With
 * billing supported and nothing bought, a start opens About over the menu, so the tests drain that
 * intent before clicking. Covered here: every item, the play submenu and Back, a Resume item that
 * appears only when PythonState holds a saved game, a default game mode that starts at once, and
 * the sign-in dialog in front of the highscores.
 */
package ru.valnovo.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.valnovo.R;
import ru.valnovo.help.AboutActivity;
import ru.valnovo.prefs.PythonPreferences;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.view.GameActivity;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static MenuActivity start() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Lets work posted during start-up run, so the items and the banner are settled before the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static List<String> items(MenuActivity menu) {
		ListAdapter a = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			titles.add((String) a.getItem(i));
		return titles;
	}

	private static Intent click(MenuActivity menu, String title) {
		ListView list = menu.getListView();
		// indexOf gives -1 for a missing title, and the assert message names that title.
		int position = items(menu).indexOf(title);
		assertTrue(title, position >= 0);
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started nothing, as when it only opened the submenu or a dialog.
		return shadowOf(menu).getNextStartedActivity();
	}

	private static String started(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void menuStartsAndEachItemWorks() {
		MenuActivity menu = start();
		// A first start with billing supported and nothing bought opens About and shows the
		// banner.
		assertEquals(AboutActivity.class.getName(), started(shadowOf(menu).getNextStartedActivity()));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.adv).getVisibility());
		assertEquals(java.util.Arrays.asList("New game", "Highscores", "Settings", "Help / About", "Exit"), items(menu));

		// New game swaps the list for the submenu instead of starting a screen; Carousel passes
		// mode 0 and Challenge mode 1.
		assertNull(click(menu, "New game"));
		assertEquals(java.util.Arrays.asList("Carousel", "Challenge"), items(menu));
		Intent carousel = click(menu, "Carousel");
		assertEquals(GameActivity.class.getName(), started(carousel));
		assertEquals(0, carousel.getIntExtra("game_mode", -1));
		assertEquals(1, click(menu, "Challenge").getIntExtra("game_mode", -1));
		// onKey returns true when Back leaves the submenu for the main list, and false on the main
		// list, so the system handles it there.
		assertTrue(menu.onKey(menu.getListView(), KeyEvent.KEYCODE_BACK, null));
		assertEquals("Back on the play menu returns", "New game", items(menu).get(0));
		assertFalse("Back on the main menu is left to the system", menu.onKey(menu.getListView(), KeyEvent.KEYCODE_BACK, null));

		assertEquals(PythonPreferences.class.getName(), started(click(menu, "Settings")));
		// The suffix shows only while billing is supported and the product is not bought.
		assertTrue("billing supported, nothing bought", items(menu).contains("Help / About / Remove ads"));
		assertEquals(AboutActivity.class.getName(), started(click(menu, "Help / About / Remove ads")));
		click(menu, "Exit");
		assertTrue(menu.isFinishing());
	}

	@Test
	public void resumeOnlyWithSavedGame() {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		assertFalse(items(menu).contains("Resume"));
		// The save is written after the menu is built, and the test expects a pause and resume to
		// pick it up and put Resume first.
		context.getSharedPreferences("PythonState", 0).edit().putBoolean("StateSaved", true).putInt("GameMode", 0).commit();
		controller.pause().resume();
		assertEquals("Resume", items(menu).get(0));
		// Drains the About screen opened at start-up.
		shadowOf(menu).getNextStartedActivity();
		Intent resume = click(menu, "Resume");
		assertEquals(GameActivity.class.getName(), started(resume));
		assertEquals(0, resume.getIntExtra("game_mode", -1));
		assertTrue("Resume keeps the save", GameSettings.isStateSaved(context));

		// Resume keeps the save, but choosing a mode from New game must clear it.
		Intent fresh = click(menu, "New game");
		assertNull(fresh);
		click(menu, "Challenge");
		assertFalse("a new game clears the save", GameSettings.isStateSaved(context));
	}

	@Test
	public void defaultGameModeStartsAtOnce() {
		// A numeric default mode skips the submenu, and "ask" shows it again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LP_defaultGameMode", "1").commit();
		MenuActivity menu = start();
		shadowOf(menu).getNextStartedActivity();
		assertEquals(1, click(menu, "New game").getIntExtra("game_mode", -1));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LP_defaultGameMode", "ask").commit();
		menu = start();
		shadowOf(menu).getNextStartedActivity();
		assertNull(click(menu, "New game"));
		assertEquals("Carousel", items(menu).get(0));
	}

	@Test
	public void highscoresGoThroughSignIn() {
		MenuActivity menu = start();
		shadowOf(menu).getNextStartedActivity();
		// The first visit asks to sign in; declining opens nothing, and accepting opens the
		// leaderboard.
		assertNull(click(menu, "Highscores"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("declined: nothing opens", shadowOf(menu).getNextStartedActivity());

		assertNull(click(menu, "Highscores"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LeaderboardsScreenActivity.class.getName(), started(shadowOf(menu).getNextStartedActivity()));

		// reset clears the record of the latest dialog, so the null check proves the signed-in
		// click showed no new one.
		ShadowAlertDialog.reset();
		assertEquals("signed in: opens at once", LeaderboardsScreenActivity.class.getName(), started(click(menu, "Highscores")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
