/*
 * Checks GameSettings.resize, which fits the 320x480 layout to the screen and scales sizes, turns
 * and food value with it.
 */
package ru.valnovo.snake;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valnovo.food.CircleFood;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {
	@Test
	public void resizeFitsTheLayoutToTheLimitingSide() {
		// 720/320 = 2.25 is below 1280/480 = 2.67, so the scale is 2.25. The 1280 - 480*2.25 = 200
		// spare pixels all go into offsetY. Margin 13.5, start length 67.5 and food radius 33.75
		// are 6, 30 and 15 times the scale.
		GameSettings.resize(720, 1280);
		assertEquals(2.25, GameSettings.scale, 1e-6);
		assertEquals(0, GameSettings.offsetX, 1e-4);
		assertEquals(200, GameSettings.offsetY, 1e-4);
		assertEquals(13.5, GameSettings.margin, 1e-4);
		assertEquals(67.5, GameSettings.startLength, 1e-4);
		assertEquals(33.75, CircleFood.radius, 1e-4);

		GameSettings.resize(1280, 720);
		assertEquals("landscape fits the same way", 2.25, GameSettings.scale, 1e-6);
		assertEquals(200, GameSettings.offsetY, 1e-4);

		// Here the height limits: 640/480 = 1.33 is below 480/320 = 1.5, so the spare width 480 -
		// 320*1.33 = 53.3 goes to offsetX.
		GameSettings.resize(480, 640);
		assertEquals(640 / 480f, GameSettings.scale, 1e-6);
		assertEquals(480 - 320 * 640 / 480f, GameSettings.offsetX, 1e-3);
		assertEquals(0, GameSettings.offsetY, 1e-4);
	}

	@Test
	public void turnsScaleWithTheScreen() {
		// Scale 2 doubles the turn radius to 60, so a quarter turn of length pi*60/2 moves the
		// head 60 right and 60 up.
		GameSettings.resize(640, 960);
		Snake s = new Snake(GameSettings.startLength);
		s.reset(0, 0, 0);
		s.targetLength = 500;
		s.moveTurn(true, (float) (Math.PI * 60 / 2), null, null);
		s.updateHead();
		assertEquals(320 + 60, s.position.x, 0.1);
		assertEquals(639 - 60, s.position.y, 0.1);
	}

	@Test
	public void aFoodIsWorthTheSameAtEverySize() {
		for (int width : new int[] {320, 480, 720}) {
			GameSettings.resize(width, width * 1.5f);
			float growth = CircleFood.getReach();
			// Food reach grows with the screen while the product with bonusValue stays at 15
			// points, checked at three widths.
			assertEquals(15, growth * GameSettings.bonusValue, 1e-3);
		}
	}
}
