/*
 * Draws the food as one of twelve SVG pictures instead of a plain circle, reusing CircleFood's
 * static position, radius and blocked rectangles. The constructor loads all pictures into a static
 * array, which respawn needs before it can pick one. respawn chooses a random picture and places
 * the food the same way placeFood does, and draw fits the chosen picture around the food center.
 */
package ru.valnovo.food;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import ru.valnovo.R;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.view.SnakeGameView;

public final class PictureFood extends CircleFood {
	private static final SVG[] pictures = new SVG[12];
	private static Picture currentPicture = null;
    /**
     * Per-picture divisor of the radius used by draw; a larger value draws that picture smaller.
     */
    private static final float[] scales = new float[] {6, 6, 6.7f, 7.8f, 6, 6.8f, 5.8f, 7.5f, 6.7f, 6, 6, 7.5f};
	private static int frameIndex = 0;
	
	public PictureFood(Context context){
		pictures[0] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f1).build();
		pictures[1] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f2).build();
		pictures[2] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f3).build();
		pictures[3] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f4).build();
		pictures[4] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f5).build();
		pictures[5] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f6).build();
		pictures[6] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f7).build();
		pictures[7] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f8).build();
		pictures[8] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f9).build();
		pictures[9] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f10).build();
		pictures[10] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f11).build();
		pictures[11] = new SVGBuilder().readFromResource(context.getResources(), R.raw.f12).build();
		currentPicture = pictures[0].getPicture();
	}
	
	public static void respawn() {
		// nextInt can be negative, so the remainder lies in -11..11 and is then made non-negative,
		// giving 0..11.
		frameIndex = random.nextInt();
		frameIndex %= 12;
		if(frameIndex < 0) frameIndex = -frameIndex;

		currentPicture = pictures[frameIndex].getPicture();
		
		boolean positionOk = false;
		int tries = 0;
    	if(SnakeGameView.randomFood){
    		radius = GameSettings.minFoodRadius + random.nextFloat()*(GameSettings.maxFoodRadius - GameSettings.minFoodRadius);
    	}else{
    		radius = GameSettings.foodRadius;
    	}
    	do{
    		tries++;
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
	
	@Override
	public final void draw(Canvas canvas){
		// Since radius equals scales[i] times scale, the translation reduces to the center minus
		// 8.5 scaled units, which puts the picture's point (8.5, 8.5) on the food center; e.g.
		// radius 15 and divisor 6 give scale 2.5 and a shift of 21.25.
		final float scale = radius/scales[frameIndex];
		
		canvas.translate(posX - radius - (8.5f - scales[frameIndex])*scale, posY - radius - (8.5f - scales[frameIndex])*scale);
		// Both transforms remain on the canvas after this method returns.
		canvas.scale(scale, scale);
		canvas.drawPicture(currentPicture); 
	}
}
