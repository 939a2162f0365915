package ru.valnovo.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

import ru.valnovo.R;
import ru.valnovo.snake.Snake;

/**
 * GameActivity on a 320x480 display, as a device shows it (tests need
 * {@code @Config(shadows = CanvasSurfaceShadow.class)}). The game thread runs on the shadow clock.
 */
public final class GameScreen {
	private static final List<GameScreen> open = new ArrayList<GameScreen>();
	public final ActivityController<GameActivity> controller;
	public final GameView view;
	public final SnakeGameView loop;

	public GameScreen(Intent intent) {
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		view = (GameView) controller.get().findViewById(R.id.game);
		CanvasSurfaceShadow shadow = Shadow.extract(view);
		SurfaceHolder holder = shadow.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : shadow.getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(holder);
		shadow.getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 480);
		shadowOf(Looper.getMainLooper()).idle();
		loop = view.getGameLoop();
		open.add(this);
	}

	public static GameScreen start(int mode) {
		return new GameScreen(new Intent().putExtra("game_mode", mode));
	}

	/** Lets game time pass, 40 ms a frame, then delivers the loop's messages. */
	public void play(int ms) throws InterruptedException {
		for (int t = 0; t < ms; t += 40) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays until the loop leaves the running state, at most 20 s of game time. */
	public void playUntilStopped() throws InterruptedException {
		for (int i = 0; i < 100 && loop.getState() == 1; i++)
			play(200);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public Snake snake() {
		return (Snake) field("snake");
	}

	public Object field(String name) {
		return field(loop, name);
	}

	public static Object field(SnakeGameView loop, String name) {
		try {
			Field f = SnakeGameView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(loop);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Leaves the screen: the loop thread ends. */
	public void close() {
		if (open.remove(this))
			controller.pause().stop().destroy();
	}

	/** Ends every game thread a test left running. */
	public static void closeAll() {
		while (!open.isEmpty())
			open.get(0).close();
	}
}
