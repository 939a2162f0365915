/*
 * Holds the game's tuning values and persistence helpers as static state shared by the whole
 * program; Python reads startLength, PYTHON_WIDTH and the EXTRA_SPACE values from here. String
 * keys name entries in two SharedPreferences files: PREFS_NAME holds lasting settings such as the
 * high score and first-start flag, while STATE_NAME holds one saved game. The mutable fields start
 * at their DEFAULT_ constants, and highScore and firstStart keep those start values until
 * loadSettings reads the stored ones.
 */
package ru.valnovo.python;

import android.content.Context;
import android.content.SharedPreferences;

public class PythonSettings
{
	public static final String FIRST_START = "First Start";
	public static final String HIGH_SCORE = "High Score";
	public static final String SNAKE_COLOR = "Python Color";
	public static final String SHOW_FPS = "Show FPS";
	public static final String ARC_RADIUS = "Arc Radius";

	public static final String KEY_FIRST_RUN = "FirstRun";
	public static final String KEY_STATE_SAVED = "StateSaved";
	public static final String KEY_CUR_SCORE = "Current Score";
	public static final String KEY_SEGMENT = "S";

	// To check if state is saved, and to initialize from a saved state
	public static final String KEY_PYTHON_ORIENTATION = "Orientation";
	public static final String KEY_SEG_COUNT = "SegmentsCount";
	/**
	 * Used as a prefix: the segment index is appended per segment, and "SegLen" after that for its
	 * length, so segment 0 uses "ST0" and "ST0SegLen".
	 */
	public static final String KEY_SEGMENT_TYPE = "ST";
	public static final String KEY_TARGET_LENGTH = "TargetLength";
	public static final String KEY_ACTUAL_LENGTH = "ActualLength";
	public static final String KEY_START_X = "StartX";
	public static final String KEY_START_Y = "StartY";
	public static final String KEY_START_ANGLE = "StartAngle";

	public static final String KEY_FOOD_X = "FoodX";
	public static final String KEY_FOOD_Y = "FoodY";
	public static final String KEY_FOOD_IDX = "FoodIdx";

	/**
	 * Equals DEFAULT_HEIGHT over DEFAULT_WIDTH: 320 / 480 = 2/3.
	 */
	public static final float DEFAULT_RATIO = 2.0f / 3.0f;
	public static final float DEFAULT_WIDTH = 480f;
	public static final float DEFAULT_HEIGHT = 320f;
	
	public static final float DEFAULT_FOOD_INC = 60.0f;
	public static final float DEFAULT_FOOD_RADIUS = 15.0f;
	public static final float DEFAULT_START_LENGTH = 30.0f;
	public static final float DEFAULT_PYTHON_WIDTH = 6.0f;
	
	public static final float DEFAULT_FRAME_PAD_HOR = 3.0f;
	public static final float DEFAULT_FRAME_PAD_VERT = 3.0f;

	public static final float DEFAULT_TEXT_SIZE = 12.0f;
	public static final float DEFAULT_TEXT_POS_X = 10.0f;
	public static final float DEFAULT_TEXT_POS_Y = 20.0f;

	public static final float DEFAULT_STRIPE_SHORT = 4.0f;
	public static final float DEFAULT_STRIPE_LONG = 20.0f;

	public static final boolean DEFAULT_SHOW_FPS = false;
	/**
	 * Android ARGB int: alpha 0xff (opaque) with only the blue channel set.
	 */
	public static final int DEFAULT_SNAKE_COLOR = 0xff0000ff;

	public static final float DEFAULT_RADIUS = 30.0f;

	/**
	 * Same value as Python.PYTHON_SPEED.
	 */
	public static final float DEFAULT_PYTHON_SPEED = 0.104347825f;
	public static final float DEFAULT_SCORE_SCALE = 0.25f;

	public static final String PREFS_NAME = "PythonSettings";
	public static final String STATE_NAME = "PythonState";

	public static boolean showFPS = DEFAULT_SHOW_FPS;
	public static int snakeColor = DEFAULT_SNAKE_COLOR;
	public static int highScore = 0;

	public static boolean firstStart = true;

	public static float ratio = 1.0f;

	public static float FOOD_INC = DEFAULT_FOOD_INC;
	public static float SCORE_SCALE = DEFAULT_SCORE_SCALE;
	public static float startLength = DEFAULT_START_LENGTH;
	public static float PYTHON_WIDTH = DEFAULT_PYTHON_WIDTH;
	
	public static float STRIPE_SHORT = DEFAULT_STRIPE_SHORT;
	public static float STRIPE_LONG = DEFAULT_STRIPE_LONG;

	public static float TEXT_SIZE = DEFAULT_TEXT_SIZE;
	public static float TEXT_POS_X = DEFAULT_TEXT_POS_X;
	public static float TEXT_POS_Y = DEFAULT_TEXT_POS_Y;

	// Extra space around the game area, used when transforming between orientations
	public static float EXTRA_SPACE_VERT = 0.0f;
	/**
	 * Python.transformPoint adds or subtracts half of each value when mapping portrait points, so
	 * with both at zero the mapping is a plain axis swap with a flip against gHeight.
	 */
	public static float EXTRA_SPACE_HOR = 0.0f;

	/**
	 * Resets only showFPS and snakeColor; highScore, firstStart and the size values are left as
	 * they are.
	 */
	public static void restoreDefaults()
	{
		showFPS = DEFAULT_SHOW_FPS;
		snakeColor = DEFAULT_SNAKE_COLOR;
	}

	/**
	 * Also stores FIRST_START as false, so a later loadSettings sets firstStart to false. A null
	 * context saves nothing.
	 */
	public static void saveSettings(Context curContext)
	{
		if (curContext != null){
			SharedPreferences settings = curContext.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt(HIGH_SCORE, highScore);

			editor.putBoolean(FIRST_START,  false);

			editor.commit();
		}
	}

	public static void loadSettings(Context curContext)
	{
		if (curContext != null){
			SharedPreferences settings = curContext.getSharedPreferences(PREFS_NAME, 0);

			highScore = settings.getInt(HIGH_SCORE, 0);

			firstStart = settings.getBoolean(FIRST_START, true);
		}
	}

	/**
	 * Writes only when score is strictly greater, so an equal score changes nothing; in that case
	 * curContext must be non-null, since it is used directly.
	 */
	public static void updateHighScore(Context curContext, int score)
	{
		if (score > highScore){
			highScore = score;

			SharedPreferences settings = curContext.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt(HIGH_SCORE, highScore);
			editor.commit();
		}
	}

	/**
	 * Returns false both for a null context and when the flag was never written.
	 */
	public static boolean getStateSaved(Context curContext)
	{
		if (curContext == null)
			return false;

		SharedPreferences state = curContext.getSharedPreferences(STATE_NAME, 0);

		return state.getBoolean(KEY_STATE_SAVED, false);
	}

	/**
	 * Requires a non-null context.
	 */
	public static void setStateSaved(Context curContext, boolean saved)
	{
		SharedPreferences state = curContext.getSharedPreferences(STATE_NAME, 0);
		SharedPreferences.Editor editor = state.edit();

		editor.putBoolean(KEY_STATE_SAVED, saved);

		editor.commit();
	}

	/**
	 * Clears every key in STATE_NAME, KEY_STATE_SAVED included, so getStateSaved then returns
	 * false.
	 */
	public static void clearSavedState(Context curContext)
	{
		if (curContext != null){
			SharedPreferences state = curContext.getSharedPreferences(STATE_NAME, 0);
			SharedPreferences.Editor editor = state.edit();

			editor.clear();
			editor.commit();
		}
	}
}
