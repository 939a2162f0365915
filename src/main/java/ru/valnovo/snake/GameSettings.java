/*
 * Keeps game-wide settings as static fields, derives every size-dependent value from the screen
 * size, and reads and writes two preference files: PythonSettings for lasting settings and
 * PythonState for a saved game. resize fits a 320 by 480 layout into the screen and rescales the
 * size fields, the ArcSegment default radius, Snake.stepScale and CircleFood.radius, so it should
 * run before those values are read. The PythonKaa flag is guarded by the class monitor, which is
 * the same lock the synchronized loadSettings takes.
 */
package ru.valnovo.snake;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.smaato.soma.BannerView;

import ru.valnovo.food.CircleFood;
import ru.valnovo.segments.ArcSegment;

public class GameSettings {
	public static boolean soundEnabled = false;
	public static int trailColor = Color.BLUE;
	public static int highScore = 0;
	public static boolean firstStart = true;
	public static boolean billingChecked = false;
	public static final Uri videoUri = Uri.parse("vnd.youtube:cdb828nWSJ0");
	
	//Default values	
	public static float scale = 1;
	/**
	 * These sizes match the 320x480 layout until resize multiplies them by scale.
	 */
	public static float foodRadius = 15f;
	public static float minFoodRadius = 12;
	public static float maxFoodRadius = 30;
	public static float turnSpeed = 0.5f/2f;
	public static float startLength = 30;
	public static float margin = 6;
	public static float lineWidth = 4;
	public static float turnRadius = 20f;
	public static float headRadius = 12f;
	public static float tailRadius = 10f;
	public static float maxTurnRadius = 20f;
	
	public static float offsetX = 0;
	public static float offsetY = 0;
	public static float bonusValue = 0;
	public static float maxPressure = 1f;
	// Least touch pressure that counts as a touch while LP_sensitivity is not stored.
	public static float defaultSensitivity = 0.05f;
	public static float gravity = -0.01f;
	
	public static boolean billingPurchased = false;
	private static boolean pythonKaa = false;
	public static boolean loaded = false;
	
	public static void resize(float w, float h){
		scale = 1;
		// Swaps so w is the shorter side; a square screen is also swapped, which changes nothing.
		if(!(h > w)) {
			final float tmp = w;
			w = h;
			h = tmp;
		}
		final float ar = w/h;
		// A screen wider than 2:3 is fitted by height: 800x1000 gives ar 0.8, scale about 2.083
		// and offsetX about 133.3. A taller screen is fitted by width: 720x1280 gives scale 2.25
		// and offsetY 200. All of the leftover space goes into one offset.
		if(ar > 2f/3f){
			scale = h/480f;
			offsetX = w - 320f*scale;
			offsetY = 0;
		} else {
			scale = w/320f;
			offsetX = 0;
			offsetY = h - 480f*scale;
		}
		
		foodRadius = 15f*scale;
		headRadius = 12f*scale;
		minFoodRadius = 12f*scale;
		// Divided rather than multiplied, so the turn rate shrinks as the layout grows.
		turnSpeed = 0.5f/2f / scale;
		startLength = 30*scale;
		margin = 6*scale;
		ArcSegment.setDefaultRadius(30*scale); 
		lineWidth = 4*scale;
		turnRadius = 20f*scale;
		Snake.stepScale = 0.104347825f*scale;
		CircleFood.radius = 15f*scale;
		tailRadius = 10f*scale;
		maxFoodRadius = 30f*scale;
		maxTurnRadius = 20f*scale;
		// 0.25 points per unit of length on the unscaled 320x480 layout.
		bonusValue = 0.25f/scale;
		
		// Gravity scales only on enlarged screens with a side over 800 pixels; otherwise it keeps
		// the base value.
		if(scale > 1 && (w > 800 || h > 800))
			gravity = -0.01f*scale;
		else
			gravity = -0.01f;
	}
	
	public static void clearState(Context context){
		if(context != null){
			SharedPreferences.Editor settingsEditor = context.getSharedPreferences("PythonState", 0).edit();
			settingsEditor.clear();
			settingsEditor.commit();
		}
	}
	
	public static void saveHighScore(Context context, int score){
		// Writes only on a new record, compared against the in-memory value that loadSettings
		// fills.
		if(score > highScore){
			highScore = score;
			SharedPreferences.Editor settingsEditor = context.getSharedPreferences("PythonSettings", 0).edit();
			settingsEditor.putInt("High Score", highScore);
			settingsEditor.commit();
		}
	}
	
	public static void reloadBanner(BannerView banner){
		banner.b().b();
		banner.b().d();
		banner.a(true);
	}
	
	public static void setPythonKaa(boolean value, Context context){
		if(context != null){
			synchronized(GameSettings.class){
				// Saves all settings only when the flag actually changes; saveSettings re-enters
				// the same monitor, which Java allows.
				if(pythonKaa != value){
					pythonKaa = value;
					saveSettings(context);
				}
			}
		}
	}
	
	public static boolean getPythonKaa(){
		synchronized(GameSettings.class){
			return pythonKaa;
		}
	}
	
	public static int getGameMode(Context context){
		return (context != null ? context.getSharedPreferences("PythonState", 0).getInt("GameMode", 1) : 1);
	}
	
	public static boolean isStateSaved(Context context){
		return (context != null ? context.getSharedPreferences("PythonState", 0).getBoolean("StateSaved", false) : false);
	}
	
	/**
	 * Max Pressure is loaded here but written only by saveMaxPressure.
	 */
	public synchronized static void loadSettings(Context context){
		if(context != null){
			loaded = true;
			SharedPreferences settings = context.getSharedPreferences("PythonSettings", 0);
			highScore = settings.getInt("High Score", 0);
			firstStart = settings.getBoolean("First Start", true);
			maxPressure = settings.getFloat("Max Pressure", 1f);
			billingPurchased = settings.getBoolean("InAppBilling", false);
			billingChecked = settings.getBoolean("InAppBillingChecked", false);
			pythonKaa = settings.getBoolean("PythonKaa", false);
		}
	}
	
	public static void saveSettings(Context context){
		if(context != null){
			SharedPreferences.Editor settingsEditor = context.getSharedPreferences("PythonSettings", 0).edit();
			settingsEditor.putInt("High Score", highScore);
			// Always stores false, so firstStart reads as false after any save.
			settingsEditor.putBoolean("First Start", false);
			settingsEditor.putBoolean("InAppBilling", billingPurchased);
			settingsEditor.putBoolean("InAppBillingChecked", billingChecked);
			synchronized(GameSettings.class){
				settingsEditor.putBoolean("PythonKaa", pythonKaa);
			}
			settingsEditor.commit();
		}
	}
	
	public static void saveMaxPressure(Context context){
		if(context != null){
			SharedPreferences.Editor settingsEditor = context.getSharedPreferences("PythonSettings", 0).edit();
			settingsEditor.putFloat("Max Pressure", maxPressure);
			settingsEditor.commit();
		}
	}
}
