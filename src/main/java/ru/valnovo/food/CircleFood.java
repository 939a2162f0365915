/*
 * Places, draws, saves and hit-tests a single round food item whose position, radius and paint are
 * all static, so every instance shares one food. placeFood picks a radius, then tries random spots
 * inside the bounds set by FoodField.setBounds, skipping rectangles registered through addBlocked.
 * saveState and loadState convert the position between screen pixels and rotated, unscaled layout
 * units.
 */
package ru.valnovo.food;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.LinkedList;

import ru.valnovo.snake.GameSettings;
import ru.valnovo.snake.Snake;
import ru.valnovo.view.SnakeGameView;

public class CircleFood extends FoodField {	
	public static float radius = 15;
	/**
	 * Shared by all instances, so setColor recolors every food at once.
	 */
	protected static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected static LinkedList<RectF> blockedRects = new LinkedList<RectF>();
	
	public CircleFood(){
		paint.setStyle(Paint.Style.FILL);
	}
	
	public static void setColor(int color){
		paint.setColor(color);
	}
	
	/**
	 * Converts the screen position to layout units by removing the offset, dividing by scale and
	 * rotating with Snake.rotatePoint; loadState undoes the same steps in reverse order.
	 */
	public static void saveState(SharedPreferences.Editor editor, int startq, float offsetX, float offsetY){
		PointF tmp = new PointF(posX, posY);
		tmp.x -= offsetX;
		tmp.y -= offsetY;
		tmp.x /= GameSettings.scale;
		tmp.y /= GameSettings.scale;
		PointF p = Snake.rotatePoint(tmp, startq, false);

		editor.putFloat("FoodX", p.x);
		editor.putFloat("FoodY", p.y);
		editor.putFloat("FoodRad", radius);
	}
	
	public static void loadState(SharedPreferences preferences, int startq, float offsetX, float offsetY){
		float x = preferences.getFloat("FoodX", width/2f);
		float y = preferences.getFloat("FoodY", height/2f);
		PointF p = Snake.rotatePoint(new PointF(x, y), startq, true);
		posX = p.x; 
		posY = p.y;
		posX *= GameSettings.scale;
		posY *= GameSettings.scale;
		posX += offsetX;
		posY += offsetY;
		
		radius = preferences.getFloat("FoodRad", GameSettings.foodRadius);
	}
	
	public static void clearBlocked(){
		blockedRects.clear();
	}
	
	public static void addBlocked(RectF rect){
		blockedRects.add(rect);
	}
	
	public static void placeFood(){
		boolean positionOk = false;
		int tries = 0;
    	if(SnakeGameView.randomFood){
    		radius = GameSettings.minFoodRadius + random.nextFloat()*(GameSettings.maxFoodRadius - GameSettings.minFoodRadius);
    	}else{
    		radius = GameSettings.foodRadius;
    	}
    	// Up to 15 tries; after the last one the spot is kept even if a blocked rectangle contains
    	// it.
    	do{
    		tries++;
    		// Keeps the center at least radius plus margin inside each edge; random.nextInt throws
    		// unless the width exceeds twice that sum, e.g. radius 15 and margin 6 need a width
    		// over 42.
    		posX = left + radius  + GameSettings.margin + random.nextInt((int)(width - (radius + GameSettings.margin)*2f));
	    	posY = top + radius + GameSettings.margin + random.nextInt((int)(height - (radius + GameSettings.margin)*2f));
	    	
	    	positionOk = true;
	    	for(RectF r:blockedRects) {
	    		if(r.contains(posX, posY)){
	    			positionOk = false;
	    			break;
	    		}
	    	}
    	}while(tries < 15 && !positionOk);
	}
    
    public static float getReach(){
    	return radius * 4;
    }
    
    public void draw(Canvas canvas){
    	canvas.drawCircle(posX, posY, radius, paint);
    }
    
	@Override
	public final boolean isTouching(PointF head){
		float dx = head.x - posX;
		float dy = head.y - posY;
		// The test is strictly less than the radius: with radius 15, a head 9 across and 12 down
		// is exactly 15 away and does not count.
		return (Math.sqrt(dx*dx + dy*dy) < radius);
	}
}
