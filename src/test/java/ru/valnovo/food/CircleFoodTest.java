/*
 * Checks food placement on a 320 by 480 field whose food area is inset 3 pixels on each side,
 * starting each test with no blocked areas. Random-size food is placed 300 times, and each time
 * the centre must avoid both blocked bottom corners while the circle plus margin stays inside the
 * area. With random size off, the radius falls back to the fixed food radius. Saved food must also
 * come back from shared preferences at the same place.
 */
package ru.valnovo.food;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valnovo.snake.GameSettings;
import ru.valnovo.view.SnakeGameView;

@RunWith(RobolectricTestRunner.class)
public class CircleFoodTest {
	@Before
	public void portraitField() {
		// Sizes the field first, so the radius and margin settings the asserts read match this
		// field.
		GameSettings.resize(320, 480);
		FoodField.setBounds(new RectF(3, 3, 317, 477));
		CircleFood.clearBlocked();
	}

	@Test
	public void foodKeepsOutOfBlockedCornersAndInsideTheField() {
		RectF left = new RectF(0, 330, 150, 480);
		RectF right = new RectF(170, 330, 320, 480);
		CircleFood.addBlocked(left);
		CircleFood.addBlocked(right);
		SnakeGameView.randomFood = true;
		for (int i = 0; i < 300; i++) {
			CircleFood.placeFood();
			assertFalse(left.contains(FoodField.posX, FoodField.posY));
			assertFalse(right.contains(FoodField.posX, FoodField.posY));
			assertTrue(CircleFood.radius >= GameSettings.minFoodRadius && CircleFood.radius <= GameSettings.maxFoodRadius);
			// Worked case: if radius plus margin were 15, x must lie in 18..302 and y in 18..462.
			float inset = CircleFood.radius + GameSettings.margin;
			assertTrue(FoodField.posX >= 3 + inset && FoodField.posX <= 317 - inset);
			assertTrue(FoodField.posY >= 3 + inset && FoodField.posY <= 477 - inset);
		}
		// With random size off, the radius must equal the fixed size exactly (delta 0).
		SnakeGameView.randomFood = false;
		CircleFood.placeFood();
		assertEquals(GameSettings.foodRadius, CircleFood.radius, 0);
		// The flag is static, so it is set back to the value the loop used.
		SnakeGameView.randomFood = true;
	}

	@Test
	public void savedFoodIsRestoredAtTheSamePlace() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
		FoodField.posX = 250;
		FoodField.posY = 100;
		CircleFood.radius = 20;
		SharedPreferences.Editor editor = prefs.edit();
		// Save and load get the same extra arguments, so both use the same keys.
		CircleFood.saveState(editor, 1, 40, 0);
		editor.commit();
		FoodField.posX = FoodField.posY = 0;
		CircleFood.loadState(prefs, 1, 40, 0);
		assertEquals(250, FoodField.posX, 1e-3);
		assertEquals(100, FoodField.posY, 1e-3);
		assertEquals(20, CircleFood.radius, 0);
	}
}
