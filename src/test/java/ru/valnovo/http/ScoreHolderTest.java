/*
 * Runs ScoreHolder against a local ScoreServer, started fresh for each test and found through the
 * scores.server system property, with a four-byte file as the uploaded picture. Errors are not
 * returned; they are sent as messages to a main-looper handler, and errors() idles that looper to
 * collect their error_message strings. Covered here: paging, reloading after the page count
 * changes, the player's own entry, and how a missing network, a wrong password, a missing file, a
 * stopped server and a restarted server are reported.
 */
package ru.valnovo.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreHolderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final List<String> errors = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			errors.add(msg.getData().getString("error_message"));
		}
	};
	private ScoreServer server;
	private File picture;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port, which getPort then reads back.
		server = new ScoreServer(0);
		System.setProperty("scores.server", "127.0.0.1:" + server.getPort());
		picture = new File(context.getFilesDir(), "p.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		out.close();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("scores.server");
	}

	private ScoreHolder holder(String password) {
		return new ScoreHolder(handler, ScoreServer.GAME_ID, password, connectivity);
	}

	/** Posts scores first, first+1, ... for users u0, u1, ... */
	private void post(int count, int first) {
		// Each batch uses its own holder and closes its connection, so posting leaves the holder
		// under test alone.
		ScoreHolder h = holder(ScoreServer.GAME_PASSWORD);
		for (int i = 0; i < count; i++)
			assertTrue(h.postScore("u" + (first + i), "User " + (first + i), first + i, picture));
		h.closeConnection();
	}

	private List<String> errors() {
		shadowOf(Looper.getMainLooper()).idle();
		return errors;
	}

	@Test
	public void pagesLoadInTurnUntilTheLast() {
		post(12, 100);
		ScoreHolder h = holder(ScoreServer.GAME_PASSWORD);
		// Worked case: 12 scores, 100..111, load as a first page of 10 with 111 at position 0,
		// then the last 2 for 12 rows. A third call finds no page, returns false and leaves the
		// size at 12.
		assertTrue(h.getData("nobody"));
		assertEquals(10, h.getSize());
		assertEquals("111", h.getItem(0).score);
		assertEquals(0, h.getItem(0).position);
		assertTrue(h.getData("nobody"));
		assertEquals(12, h.getSize());
		assertEquals(11, h.getItem(11).position);
		assertFalse("no page after the last", h.getData("nobody"));
		assertEquals(12, h.getSize());
		assertTrue(errors().isEmpty());
	}

	@Test
	public void changedPageCountReloadsFromTheStart() {
		post(11, 100);
		ScoreHolder h = holder(ScoreServer.GAME_PASSWORD);
		assertTrue(h.getData("nobody"));
		// 11 scores make two pages; 10 more make 21 scores and three pages. The next getData
		// therefore starts over from page one: 10 rows topped by 209, then 20 rows.
		post(10, 200);
		assertTrue(h.getData("nobody"));
		assertEquals(10, h.getSize());
		assertEquals("209", h.getItem(0).score);
		assertTrue(h.getData("nobody"));
		assertEquals(20, h.getSize());
		assertEquals(19, h.getItem(19).position);
	}

	@Test
	public void ownEntryPresentOrAbsent() {
		post(3, 100);
		ScoreHolder absent = holder(ScoreServer.GAME_PASSWORD);
		// A user with no score gets a null getUser.
		absent.getData("me");
		assertNull(absent.getUser());

		ScoreHolder present = holder(ScoreServer.GAME_PASSWORD);
		// Among 100, 101 and 102, the new 101 ranks below the existing 102 and 101, at position 2.
		assertTrue(present.postScore("me", "Ann", 101, picture));
		assertEquals("Ann", present.getUser().name);
		assertEquals("101", present.getUser().score);
		assertEquals(2, present.getUser().position);
		assertNotNull(present.getPicture(2));
	}

	@Test
	public void errorsReachTheHandler() throws Exception {
		// The active network is removed only to get the no-connection message, then put back for
		// the rest of the test.
		android.net.NetworkInfo active = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(holder(ScoreServer.GAME_PASSWORD).getData("me"));
		assertEquals("There is no active internet connection.", errors().get(0));
		shadowOf(connectivity).setActiveNetworkInfo(active);

		// A wrong password makes the server answer 401.
		assertFalse(holder("wrong").getData("me"));
		assertEquals("Error 401: Unauthorized", errors().get(1));

		post(1, 100);
		ScoreHolder h = holder(ScoreServer.GAME_PASSWORD);
		h.getData("me");
		// A picture name the server lacks gives 404 and null, and the row still keeps that name
		// through a Parcel round trip.
		h.getItem(0).picture = "missing.png";
		assertNull(h.getPicture(0));
		assertEquals("Error 404: Not Found", errors().get(2));
		Parcel parcel = Parcel.obtain();
		h.getItem(0).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("a row without its picture is kept with the screen's state", "missing.png",
				ScoreHolder.Score.CREATOR.createFromParcel(parcel).picture);
		// A failed picture fetch must not leave the connection unusable for the next post.
		assertTrue("the connection is free after an error", h.postScore("me", "Ann", 5, picture));

		// With the server stopped, the upload fails and adds a fourth error; its text is not
		// checked.
		int port = server.getPort();
		server.stop();
		assertFalse("upload to a server that is gone", holder(ScoreServer.GAME_PASSWORD).postScore("me", "Ann", 5, picture));
		assertEquals(4, errors().size());

		// Restarted on the same port, the server rejects the old session with 403, and the next
		// post fails as well, for six errors in all.
		server = new ScoreServer(port);
		assertFalse("the restarted server knows no session", h.postScore("me", "Ann", 5, picture));
		assertEquals("Error 403: Forbidden", errors().get(4));
		assertFalse(h.postScore("me", "Ann", 5, picture));
		assertEquals(6, errors().size());
	}
}
