/*
 * Holds the food area bounds, the random source and the food center as statics shared by every
 * food subclass, and each subclass supplies its own hit test through isTouching.
 */
package ru.valnovo.food;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Random;

public abstract class FoodField {
    protected static int width;
    protected static int height;
    protected static final Random random = new Random(System.currentTimeMillis());
    protected static int left = 0, top = 0;
    
    protected static float posX = 0, posY = 0;
    
    /**
     * Truncates to whole pixels, so a left of 10.7 becomes 10; call this before placing food,
     * since placement reads width and height.
     */
    public static void setBounds(RectF r){
    	left = (int)r.left;
    	top = (int)r.top;
    	width = (int)(r.right - r.left);
    	height = (int)(r.bottom - r.top);
    }
    
    public abstract boolean isTouching(PointF head);
}
