/*
 * Keeps one food position in static fields that every Food subclass shares, inside a rectangle
 * that setBounds must set first. nextFood moves that position at random, and saveState and
 * restoreState store it under the keys FoodX and FoodY, passing it through Python.transformPoint
 * with opposite flags. Subclasses supply only the hit test and the drawing.
 */
package ru.valnovo.food;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Random;

import ru.valnovo.python.Python;

public abstract class Food {
	protected final static Random r = new Random(System.currentTimeMillis());
	
	protected static int mWidth, mHeight;
	/**
	 * Static, so all Food objects point at the same spot and moving it for one moves it for all.
	 */
	protected static float   x, y;
	protected static int startX, startY;
	
	static {
		startX = 0;
		startY = 0;
		x = 0;
		y = 0;
	}
	
	public static void nextFood() {
		// Areas of 200 or less leave the position as it was. For mWidth 300, nextInt(230) + 30
		// gives x from 30 to 259.
		if ((mWidth > 200) && (mHeight > 200)) {
			x = r.nextInt(mWidth - 70) + 30;
			y = r.nextInt(mHeight - 70) + 30;
		}
	}
	
	public abstract boolean checkPoint(PointF p);
	public abstract void draw(Canvas c);
	
	public static void restoreState(SharedPreferences state, int orientation, float rotateFactor) {
		// With no saved value the default is half the bounds size, so setBounds should run before
		// this.
		float tx = state.getFloat("FoodX", mWidth/2.0f);
        float ty = state.getFloat("FoodY", mHeight/2.0f);
        // The true flag here pairs with false in saveState, so a position saved and restored with
        // the same orientation and factor comes back through the inverse call.
        PointF p = Python.transformPoint(new PointF(tx, ty), orientation, rotateFactor, true);
        x = p.x;
        y = p.y;
	}
	
	public static void saveState(SharedPreferences.Editor state, int orientation, float rotateFactor) {
		PointF p = Python.transformPoint(new PointF(x,y), orientation, rotateFactor, false);
        state.putFloat("FoodX", p.x);
        state.putFloat("FoodY", p.y);
	}
	
	public static void setBounds(RectF borders) {
		startX = (int) borders.left;
		startY = (int) borders.top;
		// The casts truncate, so width and height drop any fraction of a pixel.
		mWidth = (int) (borders.right - borders.left);
		mHeight = (int) (borders.bottom - borders.top);
	}
}
