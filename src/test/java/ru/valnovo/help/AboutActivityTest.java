/*
 * Tests the About screen's tabs and buttons. open locks the product and sets
 * GameSettings.billingPurchased, which these tests use as the switch for a supported store, before
 * building the screen. The screen must open on Help, with three tabs each showing its own scroll
 * view. The video button appears only when some activity can play the link, and a click opens that
 * link. When billing is unsupported, the buy controls hide and the tab title loses "Remove ads".
 */
package ru.valnovo.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valnovo.R;
import ru.valnovo.snake.GameSettings;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private AboutActivity open(boolean billingSupported) {
		GameSettings.setPythonKaa(false, context);
		GameSettings.billingPurchased = billingSupported;
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	private static String tabTitle(AboutActivity about, String tag) {
		TabHost host = (TabHost) about.findViewById(R.id.about_tab_host);
		// Two shadow steps: the host's shadow finds the TabSpec by tag, and the spec's shadow
		// gives its indicator label.
		return shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorLabel();
	}

	@Test
	public void opensOnHelpAndTabsSwitch() {
		AboutActivity about = open(true);
		TabHost host = (TabHost) about.findViewById(R.id.about_tab_host);
		assertEquals("Help", host.getCurrentTabTag());
		assertEquals(View.VISIBLE, about.findViewById(R.id.HelpTabScrollView).getVisibility());
		// Parallel arrays: row i holds a tab tag and its expected title, and views[i] is the view
		// that tab must show.
		String[][] tabs = {{"About", "Remove ads"}, {"ChangeLog", "Change log"}, {"Help", "Help"}};
		int[] views = {R.id.AboutTabScrollView, R.id.HistoryScrollView, R.id.HelpTabScrollView};
		for (int i = 0; i < tabs.length; i++) {
			host.setCurrentTabByTag(tabs[i][0]);
			assertEquals(tabs[i][1], tabTitle(about, tabs[i][0]));
			assertSame(about.findViewById(views[i]), host.getCurrentView());
			assertEquals(View.VISIBLE, host.getCurrentView().getVisibility());
		}
		assertEquals(View.VISIBLE, about.findViewById(R.id.unlock_button).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.UnlockDescTextView).getVisibility());
		// No activity is registered for the video link here, so the button stays GONE.
		assertEquals(View.GONE, about.findViewById(R.id.video_button).getVisibility());
	}

	@Test
	public void videoButtonShowsWhenSomethingPlaysTheLink() {
		// Registering a resolve info for exactly this ACTION_VIEW intent makes the package manager
		// report a player when the screen is built.
		Intent video = new Intent(Intent.ACTION_VIEW, GameSettings.videoUri);
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "player";
		player.activityInfo.name = "player.Play";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(video, player);
		AboutActivity about = open(true);
		View button = about.findViewById(R.id.video_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent started = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(GameSettings.videoUri, started.getData());
	}

	@Test
	public void buyControlsHiddenWhenBillingUnsupported() {
		AboutActivity about = open(false);
		assertEquals(View.INVISIBLE, about.findViewById(R.id.unlock_button).getVisibility());
		assertEquals(View.INVISIBLE, about.findViewById(R.id.UnlockDescTextView).getVisibility());
		assertEquals(View.INVISIBLE, about.findViewById(R.id.foodImageView).getVisibility());
		// Unsupported billing gives the plain title "About" instead of "Remove ads".
		assertEquals("About", tabTitle(about, "About"));
	}
}
