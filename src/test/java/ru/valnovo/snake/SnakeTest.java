/*
 * Drives Snake at scale 1 on a 320x480 field in steps of 5. It checks head position and heading,
 * the length kept, the result codes, and saving and loading. Result 0 means the move went on, 1
 * means food was reached, 2 means the snake met its own body and 3 means it hit the wall.
 */
package ru.valnovo.snake;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valnovo.food.CircleFood;

@RunWith(RobolectricTestRunner.class)
public class SnakeTest {
	/**
	 * Length of a quarter circle of radius 30, the turn radius at scale 1: about 47.12.
	 */
	private static final float QUARTER = (float) (Math.PI * 30 / 2);
	private final RectF field = new RectF(0, 0, 320, 480);
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);

	@Before
	public void unscaled() {
		// Resets to scale 1 before each test, because the settings are static and other tests
		// resize them.
		GameSettings.resize(320, 480);
	}

	/** A new snake at (160, 319) heading up (270 degrees). */
	private static Snake snake(float target) {
		Snake s = new Snake(30);
		s.reset(0, 0, 0);
		s.targetLength = target;
		return s;
	}

	private static void assertHead(Snake s, float x, float y, float heading) {
		s.updateHead();
		assertEquals(x, s.position.x, 0.1);
		assertEquals(y, s.position.y, 0.1);
		assertEquals(heading, (s.heading + 360) % 360, 0.1);
	}

	/** Moves in steps of 5: 0 straight, 1 clockwise (right), -1 left. Returns the first non-zero result. */
	private int move(Snake s, int turn, float length) {
		int result = 0;
		// The 0.01 slack stops float sums such as 47.12 from adding a tiny extra step. The last
		// step is cut to whatever remains.
		for (float done = 0; done < length - 0.01f && result == 0; done += 5)
			result = turn == 0 ? s.moveStraight(Math.min(5, length - done), field, null)
					: s.moveTurn(turn > 0, Math.min(5, length - done), field, null);
		return result;
	}

	@Test
	public void steersInArcsOfTheTurnRadius() {
		Snake s = snake(300);
		assertEquals(0, move(s, 0, 20));
		assertHead(s, 160, 299, 270);
		// A clockwise quarter turn from heading 270 ends 30 right and 30 up, at (190, 269),
		// heading 0.
		assertEquals(0, move(s, 1, QUARTER));
		assertHead(s, 190, 269, 0);
		assertEquals(0, move(s, -1, QUARTER));
		assertHead(s, 220, 239, 270);
		// The length starts at 1 and grows by each unit moved while it is below the target of 300:
		// 1 + 20 + two quarters.
		assertEquals(1 + 20 + 2 * QUARTER, s.currentLength, 0.01);
	}

	@Test
	public void wallEndsTheRun() {
		Snake s = snake(30);
		// Going straight up from y 319 leaves the field at the top, giving 3, with the hit point
		// past y 0.
		assertEquals(3, move(s, 0, 400));
		assertTrue(s.hitPoint.y < 0);
		assertEquals("the tail is trimmed to the target", 30, s.currentLength, 0.01);
	}

	@Test
	public void crossingItsOwnBodyEndsTheRun() {
		Snake s = snake(500);
		move(s, 0, 60);
		move(s, 1, QUARTER);
		move(s, 0, 20);
		move(s, 1, QUARTER);
		move(s, 0, 20);
		// Up 60 to y 259, right turn to (190, 229), right 20, right turn to (240, 259), down 20 to
		// y 279, then right turn to (210, 309) heading left. Moving left then crosses the first
		// straight part at x 160.
		assertEquals(0, move(s, 1, QUARTER));
		assertHead(s, 210, 309, 180);
		assertEquals(2, move(s, 0, 100));
		assertEquals("the crash mark sits where the body is crossed", 160, s.hitPoint.x, 0.1);
		assertEquals(309, s.hitPoint.y, 0.1);
	}

	@Test
	public void aClosedCircleEndsTheRun() {
		Snake s = snake(500);
		// Four quarter turns close the circle, so the head meets the start of its own body and
		// gives 2 before the full 188 is laid.
		assertEquals(2, move(s, 1, 4 * QUARTER));
		assertTrue(s.currentLength > 170);
	}

	@Test
	public void reachingFoodIsReported() {
		prefs.edit().putFloat("FoodX", 160).putFloat("FoodY", 250).putFloat("FoodRad", 15).commit();
		CircleFood.loadState(prefs, 0, 0, 0);
		CircleFood food = new CircleFood();
		Snake s = snake(30);
		int result = 0;
		while (result == 0)
			result = s.moveStraight(5, field, food);
		// The food centre is at y 250 with radius 15, so the head reaches its edge at 265 during
		// the eleventh step, ending at y 264.
		assertEquals(1, result);
		s.updateHead();
		assertEquals(264, s.position.y, 0.1);
	}

	@Test
	public void savedSnakeIsRestoredAtTheSamePlace() {
		GameSettings.resize(480, 320);
		Snake s = new Snake(30);
		// With 1 as the first argument the layout is turned, so on the 480x320 field the head
		// starts at (359, 160) heading 180.
		s.reset(1, 40, 0);
		assertHead(s, 359, 160, 180);
		s.targetLength = 100;
		move(s, 0, 30);
		move(s, 1, 40);
		move(s, 0, 20);
		move(s, -1, 25);
		SharedPreferences.Editor editor = prefs.edit();
		// Saving and loading take the same three arguments as reset.
		s.saveSnake(editor, 1, 40, 0);
		editor.commit();
		s.updateHead();

		Snake restored = new Snake(30);
		restored.loadSnake(prefs, 1, 40, 0);
		assertHead(restored, s.position.x, s.position.y, (s.heading + 360) % 360);
		assertEquals(100, restored.targetLength, 0.01);
		assertEquals(s.currentLength, restored.currentLength, 0.01);
	}

	@Test
	public void aSaveMadeInATurnIsRestoredIntoTheSameSnake() {
		Snake s = snake(40);
		move(s, 1, 60);
		SharedPreferences.Editor editor = prefs.edit();
		s.saveSnake(editor, 0, 0, 0);
		editor.commit();
		s.updateHead();
		PointF head = new PointF(s.position.x, s.position.y);
		float heading = (s.heading + 360) % 360;

		// Reloading into the same snake that saved in the middle of a turn must give back the same
		// head and heading.
		s.loadSnake(prefs, 0, 0, 0);
		assertHead(s, head.x, head.y, heading);
	}

	@Test
	public void rotatePointTurnsTheLayoutAndBack() {
		// With 1, x and y swap; false turns the point back; 0 leaves it as it is.
		PointF p = Snake.rotatePoint(new PointF(160, 320), 1, true);
		assertEquals(320, p.x, 0);
		assertEquals(160, p.y, 0);
		PointF back = Snake.rotatePoint(p, 1, false);
		assertEquals(160, back.x, 0);
		assertEquals(320, back.y, 0);
		assertEquals(160, Snake.rotatePoint(new PointF(160, 320), 0, true).x, 0);
	}
}
