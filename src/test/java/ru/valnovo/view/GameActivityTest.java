/*
 * Plays whole games through GameScreen on the shadow clock: eating, steering by key and touch,
 * dying, pausing with saved state, resuming, and each button of the game-over dialog. Settings and
 * the touch flag are static, so each test reloads settings and clears the flag first. Each test
 * closes every screen afterward so no game thread outlives it.
 */
package ru.valnovo.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.valnovo.food.CircleFood;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.snake.Snake;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceShadow.class)
public class GameActivityTest {
	/**
	 * These are the values of loop.getState(); GameScreen.playUntilStopped also treats 1 as
	 * running.
	 */
	private static final int RUNNING = 1, MAIN = 2, WINMENU = 3;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void freshSettings() {
		GameSettings.loadSettings(context);
		// A touch left down by an earlier test would otherwise steer or pause this one.
		SnakeGameView.touching = false;
	}

	@After
	public void closeScreens() {
		GameScreen.closeAll();
	}

	/** Food of radius 15 at (x, y), as a saved game would put it. */
	private void placeFood(GameScreen game, float x, float y) {
		SharedPreferences p = context.getSharedPreferences("food", 0);
		p.edit().putFloat("FoodX", x).putFloat("FoodY", y).putFloat("FoodRad", 15).commit();
		// The game thread is running, so the food state is replaced while holding the holder's
		// monitor.
		synchronized (game.view.getHolder()) {
			CircleFood.loadState(p, 0, 0, 0);
		}
	}

	private static AlertDialog offer(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle());
		return d;
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper delivers what the click posted before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float heading(Snake snake) {
		snake.updateHead();
		return snake.heading;
	}

	@Test
	public void playChallengeEatsSteersAndDies() throws Exception {
		GameScreen game = GameScreen.start(1);
		Snake snake = game.snake();
		// Food at (160, 290) lies on the path up from the start, so 400 ms reaches it and the
		// target grows from 30 by a reach of 60.
		placeFood(game, 160, 290);
		game.play(400);
		snake.updateHead();
		assertTrue("moves up with time", snake.position.y < 300);
		assertEquals("ate: grows by the food's reach", 30 + 60, snake.targetLength, 0.01);

		float before = heading(snake);
		// Holding Q for 200 ms must lower the heading by more than 5 degrees.
		game.view.onKeyDown(KeyEvent.KEYCODE_Q, null);
		game.play(200);
		game.view.onKeyUp(KeyEvent.KEYCODE_Q, null);
		float left = heading(snake);
		assertTrue("Q turns left", left < before - 5);

		// A touch at (300, 470) lies in the bottom right of the 320x480 screen and turns right
		// while it is held.
		game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 470, 0));
		game.play(400);
		game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 470, 0));
		assertTrue("the bottom right box turns right", heading(snake) > left + 5);
		assertTrue(game.loop.getScore() > 0);

		game.playUntilStopped();
		assertEquals(WINMENU, game.loop.getState());
		offer("Game over");
		int score = game.loop.getScore();
		// Game over stores the score as the high score, both in GameSettings and in the
		// PythonSettings preferences.
		assertEquals(score, GameSettings.highScore);
		assertEquals(score, context.getSharedPreferences("PythonSettings", 0).getInt("High Score", 0));
		game.close();
	}

	@Test
	public void aSurfaceReadyBeforeTheLoopWaitsStillStartsTheGame() throws Exception {
		GameScreen game = GameScreen.start(1);
		game.close();
		GameSettings.clearState(context);
		// A second loop is built on the closed game's holder, with setSize and resume called
		// before its thread starts. With the state cleared, it must still start a new game and
		// move.
		SnakeGameView loop = new SnakeGameView(game.controller.get(), game.view.getHolder());
		loop.setSize(320, 480);
		loop.resume();
		Thread thread = new Thread(loop, "Game thread");
		thread.start();
		game.play(400);
		Snake snake = (Snake) GameScreen.field(loop, "snake");
		snake.updateHead();
		// pause followed by a bounded join ends the thread without letting the test wait forever.
		loop.pause();
		thread.join(1000);
		assertTrue("moves up with time", snake.position.y < 300);
	}

	@Test
	public void playCarouselMovesAndDies() throws Exception {
		GameScreen game = GameScreen.start(0);
		Snake snake = game.snake();
		snake.updateHead();
		float y = snake.position.y;
		game.play(400);
		snake.updateHead();
		assertTrue(snake.position.y < y - 20);
		game.playUntilStopped();
		assertEquals(WINMENU, game.loop.getState());
		game.close();
	}

	@Test
	public void pauseSavesAndResumeGoesOn() throws Exception {
		GameScreen game = GameScreen.start(0);
		placeFood(game, 160, 290);
		game.play(600);
		// After 600 ms of play this touch pauses the game: the state becomes MAIN and the game is
		// saved with mode 0.
		game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 100, 0));
		game.play(80);
		assertEquals(MAIN, game.loop.getState());
		assertTrue(GameSettings.isStateSaved(context));
		assertEquals(0, GameSettings.getGameMode(context));
		Snake snake = game.snake();
		snake.updateHead();
		PointF head = new PointF(snake.position.x, snake.position.y);
		float target = snake.targetLength;
		int score = game.loop.getScore();
		// The negative button of the pause dialog finishes the activity and leaves the saved game
		// in place.
		click(offer("Paused"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.controller.get().isFinishing());
		game.close();

		// Resume from the menu: the same game, waiting.
		GameScreen again = new GameScreen(new Intent().putExtra("game_mode", GameSettings.getGameMode(context)));
		Snake restored = again.snake();
		restored.updateHead();
		assertEquals(head.x, restored.position.x, 0.5);
		assertEquals(head.y, restored.position.y, 0.5);
		assertEquals(target, restored.targetLength, 0.01);
		assertEquals(score, again.loop.getScore());
		again.play(200);
		assertNotEquals(RUNNING, again.loop.getState());

		click(offer("Paused"), AlertDialog.BUTTON_POSITIVE);
		again.play(200);
		// The positive button resumes play. The touch that paused the first screen must not pause
		// this one, and the saved state is dropped while the game runs.
		assertEquals("the touch that paused it does not pause it again", RUNNING, again.loop.getState());
		assertFalse(GameSettings.isStateSaved(context));
		// Pausing the activity during play saves the game again.
		again.controller.pause();
		assertTrue("leaving during play saves", GameSettings.isStateSaved(context));
	}

	@Test
	public void gameOverOffersNewGameSendAndMenu() throws Exception {
		GameScreen game = GameScreen.start(1);
		placeFood(game, 160, 290);
		game.playUntilStopped();
		int score = game.loop.getScore();
		assertTrue(score > 0);
		// The positive button starts a new game, with score 0 and the previous score shown as the
		// high score.
		click(offer("Game over"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(RUNNING, game.loop.getState());
		game.play(80);
		assertEquals(0, game.loop.getScore());
		assertEquals("High score: " + score, game.field("highScoreText"));

		placeFood(game, 160, 290);
		game.playUntilStopped();
		// The neutral button sends the score: it writes b.png, checked through bytes 1 to 3 of the
		// PNG signature, and starts HighscoreActivity with the score.
		click(offer("Game over"), AlertDialog.BUTTON_NEUTRAL);
		byte[] png = new byte[8];
		FileInputStream in = context.openFileInput("b.png");
		assertEquals(8, in.read(png));
		in.close();
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		Intent sent = shadowOf(game.controller.get()).getNextStartedActivity();
		assertEquals(HighscoreActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(game.loop.getScore(), sent.getIntExtra(HighscoreActivity.SCORES, -1));
		assertTrue(sent.getIntExtra(HighscoreActivity.SCORES, -1) > 0);

		// resetGame starts another round so the negative button can be tried; that button finishes
		// the activity.
		game.loop.resetGame();
		game.playUntilStopped();
		click(offer("Game over"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.controller.get().isFinishing());
		game.close();
	}
}
