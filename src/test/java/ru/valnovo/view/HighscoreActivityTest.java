/*
 * Runs HighscoreActivity against a local ScoreServer. The activity asks for a name and uploads the
 * score with the picture b.png. It then shows the ranked list with the player's own place, loads
 * more pages on scroll and opens a picture on click. Each test starts a fresh server and picture
 * file, and stops the server afterward.
 */
package ru.valnovo.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.valnovo.R;
import ru.valnovo.http.ScoreHolder;
import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class HighscoreActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ScoreServer server;

	@Before
	public void start() throws Exception {
		// Port 0 gives a free port; the activity finds the server through the scores.server
		// property.
		server = new ScoreServer(0);
		System.setProperty("scores.server", "127.0.0.1:" + server.getPort());
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35-209900-176148-1");
		FileOutputStream out = context.openFileOutput("b.png", 0);
		// The file holds just the first four bytes of a PNG signature.
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		out.close();
	}

	@After
	public void stop() {
		server.stop();
		// Cleared so later tests do not reach a stopped server.
		System.clearProperty("scores.server");
	}

	/** Waits for the activity's worker thread and delivers its messages. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of 50 ms give the worker up to a second, idling the main looper after each
		// round so its messages arrive.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ActivityController<HighscoreActivity> sendScore(int score) throws InterruptedException {
		ActivityController<HighscoreActivity> screen = Robolectric.buildActivity(HighscoreActivity.class,
				new Intent().putExtra(HighscoreActivity.SCORES, score)).setup();
		// The activity opens a name prompt at start; its positive button uploads the score under
		// that name.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.enteredName)).setText("Ann");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void uploadThenRankedListWithOwnPlace() throws Exception {
		ScoreHolder others = new ScoreHolder(null, ScoreServer.GAME_ID, ScoreServer.GAME_PASSWORD,
				(android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Twelve others score 100 to 210 in steps of ten, so 155 comes after 210, 200, 190, 180,
		// 170 and 160, in 7th place.
		for (int i = 0; i < 12; i++)
			others.postScore("u" + i, "User " + i, 100 + i * 10, context.getFileStreamPath("b.png"));

		ActivityController<HighscoreActivity> controller = sendScore(155);
		HighscoreActivity screen = controller.get();
		assertFalse("b.png is uploaded and deleted", new File(context.getFilesDir(), "b.png").exists());
		ListView list = (ListView) screen.findViewById(R.id.globalRecords);
		// The first page holds 10 rows, while the player's own place is shown in its own views.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("7", text(screen, R.id.position));
		assertEquals("Ann", text(screen, R.id.name));
		assertEquals("155", text(screen, R.id.scores));

		Dialog prompt = ShadowDialog.getLatestDialog();
		// Recreating the activity keeps the earlier prompt instead of asking again, and loads the
		// list again.
		screen = controller.recreate().get();
		settle();
		assertSame("turned: no new name prompt", prompt, ShadowDialog.getLatestDialog());
		list = (ListView) screen.findViewById(R.id.globalRecords);
		assertEquals("the list loads again", 10, list.getAdapter().getCount());
		assertEquals("7", text(screen, R.id.position));

		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible row 2 plus 8 visible rows reaches all 10 loaded rows, so the next page
		// brings the remaining 3 of 13.
		screen.onScroll(list, 2, 8, 10);
		settle();
		assertEquals("the next page", 13, list.getAdapter().getCount());

		// Row 6, counted from zero, is 7th place; its dialog is titled position|name|score and
		// shows the picture.
		shadowOf(list).performItemClick(6);
		settle();
		AlertDialog picture = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("7|Ann|155", shadowOf(picture).getTitle());
		assertEquals(View.VISIBLE, picture.findViewById(R.id.imageView).getVisibility());
		assertNotNull(((ImageView) picture.findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void failedUploadShowsTheErrorAndEmptyList() throws Exception {
		// With the server stopped the upload fails: the loading text shows the error message, the
		// spinner hides and an Error dialog appears.
		server.stop();
		HighscoreActivity screen = sendScore(42).get();
		assertEquals(context.getString(R.string.empty_error_message), text(screen, R.id.loading_text));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.loading).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void withoutADeviceIdTheUserStillGetsAKey() throws Exception {
		// With no device id, the upload still succeeds and the score is shown.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		HighscoreActivity screen = sendScore(42).get();
		assertEquals("42", text(screen, R.id.scores));
	}
}
