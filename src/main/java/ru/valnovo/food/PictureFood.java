package ru.valnovo.food;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.c.a.d;

import ru.valnovo.R;
import ru.valnovo.snake.GameSettings;
import ru.valnovo.view.SnakeGameView;

public final class PictureFood extends CircleFood {
	private static final com.c.a.b[] pictures = new com.c.a.b[12];
	private static Picture currentPicture = null;
    private static final float[] scales = new float[] {6, 6, 6.7f, 7.8f, 6, 6.8f, 5.8f, 7.5f, 6.7f, 6, 6, 7.5f};
	private static int frameIndex = 0;
	
	/**
	 * Every construction reloads all 12 shared pictures into the static array and resets the shown
	 * frame to the first one.
	 */
	public PictureFood(Context context){
		pictures[0] = d.a(context.getResources(), R.raw.f1);
		pictures[1] = d.a(context.getResources(), R.raw.f2);
		pictures[2] = d.a(context.getResources(), R.raw.f3);
		pictures[3] = d.a(context.getResources(), R.raw.f4);
		pictures[4] = d.a(context.getResources(), R.raw.f5);
		pictures[5] = d.a(context.getResources(), R.raw.f6);
		pictures[6] = d.a(context.getResources(), R.raw.f7);
		pictures[7] = d.a(context.getResources(), R.raw.f8);
		pictures[8] = d.a(context.getResources(), R.raw.f9);
		pictures[9] = d.a(context.getResources(), R.raw.f10);
		pictures[10] = d.a(context.getResources(), R.raw.f11);
		pictures[11] = d.a(context.getResources(), R.raw.f12);
		currentPicture = pictures[0].a();
	}
	
	/**
	 * Picks a random frame, then places the food exactly as placeFood does.
	 */
	public static void respawn() {
		frameIndex = random.nextInt();
		frameIndex %= 12;
		if(frameIndex < 0) frameIndex = -frameIndex;

		// frameIndex selects both the picture and its scales entry, so the two arrays must stay
		// the same length.
		currentPicture = pictures[frameIndex].a();
		
		boolean positionOk = false;
		int tries = 0;
    	if(SnakeGameView.randomFood){
    		radius = GameSettings.minFoodRadius + random.nextFloat()*(GameSettings.maxFoodRadius - GameSettings.minFoodRadius);
    	}else{
    		radius = GameSettings.foodRadius;
    	}
    	// At most 15 tries. If every candidate lands in a blocked rectangle, the last one is kept
    	// anyway.
    	do{
    		tries++;
    		posX = left + radius  + GameSettings.margin + random.nextInt((int)(width - (radius + GameSettings.margin)*2f));
	    	posY = top + radius + GameSettings.margin + random.nextInt((int)(height - (radius + GameSettings.margin)*2f));
	    	
	    	positionOk = true;
	    	for(Object r:blockedRects) {
	    		if(((RectF)r).contains(posX, posY)){
	    			positionOk = false;
	    			break;
	    		}
	    	}
    	}while(tries < 15 && !positionOk);		
	}
	
	@Override
	public final void draw(Canvas canvas){
		// Example: radius 15 with scales entry 6 gives scale 2.5, and the shift (8.5 - 6) * 2.5 =
		// 6.25 puts the picture origin at posX - 21.25.
		final float scale = radius/scales[frameIndex];
		
		canvas.translate(posX - radius - (8.5f - scales[frameIndex])*scale, posY - radius - (8.5f - scales[frameIndex])*scale);
		canvas.scale(scale, scale);
		canvas.drawPicture(currentPicture); 
	}
}
