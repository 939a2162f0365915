/*
 * Checks the preference screen against the rest of the app: values set on PythonPreferences are
 * read back by the menu, the game screen and the default shared preferences. Each test opens a
 * fresh screen through open(). settingsReachMenuAndGame also starts a GameActivity, so closeGame
 * ends its game thread after every test.
 */
package ru.valnovo.prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.valnovo.food.CircleFood;
import ru.valnovo.menu.MenuActivity;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.view.CanvasSurfaceShadow;
import ru.valnovo.view.GameScreen;

@RunWith(RobolectricTestRunner.class)
public class PythonPreferencesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeGame() {
		GameScreen.closeAll();
	}

	/**
	 * Builds the activity and runs it through its whole start-up, so its preferences are bound
	 * before findPreference is called.
	 */
	private static PythonPreferences open() {
		return Robolectric.buildActivity(PythonPreferences.class).setup().get();
	}

	@Test
	@Config(shadows = CanvasSurfaceShadow.class)
	public void settingsReachMenuAndGame() throws Exception {
		PythonPreferences screen = open();
		((CheckBoxPreference) screen.findPreference("LP_random_food")).setChecked(false);
		((ListPreference) screen.findPreference("LP_defaultGameMode")).setValue("0");

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Drops whatever the menu started while setting up, so the next call returns the activity
		// started by the click.
		shadowOf(menu).getNextStartedActivity();
		// Item 0 is the new-game entry. With the default mode set to 0, it must start the game in
		// mode 0 at once.
		shadowOf(menu.getListView()).performItemClick(0);
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals("New game starts Carousel at once", 0, game.getIntExtra("game_mode", -1));

		new GameScreen(game);
		// With random food off, the food radius must equal the fixed GameSettings.foodRadius.
		assertEquals("fixed food size", GameSettings.foodRadius, CircleFood.radius, 0.001);
	}

	@Test
	public void colourIsStoredAsAnInt() {
		ListPreference colour = (ListPreference) open().findPreference("LP_background_color");
		// The default is held in string form. Setting a string stores the int 0xFF1E5AC8 under the
		// same key, and a new screen turns it back into the same string.
		assertEquals("#FFFFFFFF", colour.getValue());
		colour.setValue("#FF1E5AC8");
		assertEquals(0xFF1E5AC8, PreferenceManager.getDefaultSharedPreferences(context).getInt("LP_background_color", 0));
		assertEquals("#FF1E5AC8", ((ListPreference) open().findPreference("LP_background_color")).getValue());
	}

	@Test
	public void simpleFoodNeedsThePurchase() {
		// Without the flag, simple food is disabled and the food colour depends on nothing.
		GameSettings.setPythonKaa(false, context);
		PythonPreferences screen = open();
		assertFalse(screen.findPreference("LP_simple_food").isEnabled());
		assertNull(screen.findPreference("LP_food_color").getDependency());

		GameSettings.setPythonKaa(true, context);
		try {
			screen = open();
			CheckBoxPreference simple = (CheckBoxPreference) screen.findPreference("LP_simple_food");
			assertTrue(simple.isEnabled());
			simple.setChecked(false);
			assertFalse("food colour follows simple food", screen.findPreference("LP_food_color").isEnabled());
		} finally {
			// Reset in finally so the static flag does not reach later tests, even when an
			// assertion fails.
			GameSettings.setPythonKaa(false, context);
		}
	}
}
