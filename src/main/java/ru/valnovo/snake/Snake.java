/*
 * Models the snake as a chain of line and arc segments, tail first and head last, whose total
 * length moves toward targetLength. moveStraight and moveTurn append a new segment only when the
 * movement kind changes, then call advance. advance extends the head, trims the tail, rebuilds the
 * drawn path and checks for leaving the bounds, hitting the body and reaching food. Calling
 * beginMeasure and then nextPoint repeatedly walks the built path, and saveSnake and loadSnake
 * store and replay segments in rotated, unscaled layout units.
 */
package ru.valnovo.snake;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;

import java.util.LinkedList;

import ru.valnovo.food.FoodField;
import ru.valnovo.segments.ArcSegment;
import ru.valnovo.segments.LineSegment;
import ru.valnovo.segments.Segment;
import ru.valnovo.segments.SegmentsPool;

public final class Snake {
	public static float stepScale = 0.104347825f;
	
	public float heading;
	public float targetLength = 500f;
	public float currentLength = 0;
	
	// 1 - straight, 2 and 3 - arcs
	private int mode = 1;
	
	/**
	 * Tail at index 0, head last; advance and the move methods read the head, so reset or
	 * loadSnake must first supply a segment.
	 */
	private final LinkedList<Segment> segments = new LinkedList<Segment>();
	private final Path path = new Path();
	
	public PointF hitPoint = null;
	
	private final PointF previousHead = new PointF();
	private final PointF leftCorner = new PointF();
	private final PointF rightCorner = new PointF();
	private final PointF target = new PointF();
	
	private final SegmentsPool factory = new SegmentsPool(100, 100);
	
	private float distanceTravelled = 0;
	public final PointF position = new PointF();
	private final PathMeasure pathMeasure = new PathMeasure();
	private final float posBuffer[] = new float[2], tanBuffer[] = new float[2];
	
	public Snake(float length){
		targetLength = length;
	}
	
	/**
	 * For startq 1 the stored angle is the screen angle plus 90; reverse subtracts the 90 again,
	 * e.g. 270 becomes 180. Other startq values pass through unchanged.
	 */
	private static float adjustAngle(float angle, int startq, boolean reverse){
		if(startq == 1){
			if(reverse) {
				angle -= 90;
			} else {
				angle += 90;
			}
		}
		return angle;
	}
	
	/**
	 * For startq 1, forward maps (x, y) to (320 - y, x) and reverse maps it back to (y, 320 - x);
	 * e.g. reverse turns (160, 320) into (320, 160). Other startq values return an unchanged copy.
	 */
	public static PointF rotatePoint(PointF p, int startq, boolean reverse){
		PointF r = new PointF(p.x, p.y);
		if(startq == 1){
			if(reverse){
				r.x = p.y;
				r.y = 320f - p.x;
			}else{
				r.x = 320f - p.y;
				r.y = p.x;
			}
		}
		return r;
	}
	
	// returns 0 - nothing, 1 - food eaten, 2 - hit own body, 3 - out of bounds
	private int advance(float intendedDelta, RectF bounds, FoodField food){
		// Grows the length first; any excess over targetLength is cut from the tail below, so the
		// total stays at targetLength once it is reached.
		currentLength += intendedDelta;
		
		Segment lastSegment = segments.getLast(); //head
		previousHead.x = lastSegment.getEndPoint().x;
		previousHead.y = lastSegment.getEndPoint().y;
		
		lastSegment.increaseSegment(intendedDelta);
		PointF newHead = lastSegment.getEndPoint();
		
		float discarded = currentLength - targetLength;
		if(discarded > 0) currentLength -= discarded;		
		
		// Trims the tail while excess remains, removing a segment once its length reaches zero:
		// with excess 1 and a first segment 0.4 long, that segment is removed and the next one
		// loses 0.6.
		while(discarded > 0){
			Segment first = segments.getFirst();
			float originalLength = first.getLength();
			first.decreaseSegment(discarded);
			if(first.getLength() <= 0) segments.removeFirst();
			discarded -= originalLength;
		}
		
		PointF tailTip = segments.get(0).getStartPoint();
		
		// Rebuilt from the tail tip on every step, so drawing and measuring see the trimmed shape.
		path.rewind();
		
		path.moveTo(tailTip.x, tailTip.y);
		int segmentsCount = segments.size();
		for(int i = 0; i < segmentsCount; i++){
			segments.get(i).addToPath(path);
		}
		
		// A null bounds skips this test, as the replays in reset and loadSnake do; leaving the
		// bounds is reported before any body collision.
		if(bounds != null && !bounds.contains(newHead.x, newHead.y)) {
			hitPoint = newHead;
			return 3;
		}
		
		float heading = lastSegment.getEndAngle();
		// The corners lie margin / 2 on each side, perpendicular to the heading, so the head edge
		// is margin wide.
		float cx = FloatMath.cos((heading + 90)*Segment.RADIANS_IN_DEGREE)*(GameSettings.margin/2f);
		float cy =  FloatMath.sin((heading + 90)*Segment.RADIANS_IN_DEGREE)*(GameSettings.margin/2f);
		leftCorner.x = newHead.x + cx;
		leftCorner.y = newHead.y + cy;
		rightCorner.x = newHead.x - cx;
		rightCorner.y = newHead.y - cy;
		
    	//line equation for head edge
    	float a1 = leftCorner.y - rightCorner.y;
    	float b1 = rightCorner.x - leftCorner.x;
    	// c1 puts the left corner on the line a1*x + b1*y + c1 = 0; a2, b2 and c2 below describe
    	// the step from the old head to the new one in the same form.
    	float c1 = -(leftCorner.x*a1 + leftCorner.y*b1);
    	
    	final int last = segments.size() - 1;
    	float a2 = previousHead.y - newHead.y;
    	float b2 = newHead.x - previousHead.x;
    	float c2 = -(previousHead.x*a2 + previousHead.y*b2);
    	// Every segment except the head is tested against the step and the head edge; the head is
    	// then checked on its own with the one-argument intersection, and food counts only after
    	// both checks pass.
    	for(int i = 0; i < last; i++){
    		hitPoint = segments.get(i).intersection(previousHead, newHead, a2, b2, c2, leftCorner, rightCorner, a1, b1, c1);
    		if(hitPoint != null) return 2;
    	}
    	
    	hitPoint = segments.getLast().intersection(newHead);
    	if(hitPoint != null) return 2;
    	
    	if(food != null && food.isTouching(newHead)){
    		return 1;
    	}
    	
		return 0;
	}
	
	public final int moveStraight(float speed, RectF bounds, FoodField food){
		// Only a change from an arc starts a new line; repeated straight moves just extend the
		// current head.
		if(mode != 1) {
			mode = 1;
			Segment lastSegment = segments.getLast();
			segments.add(factory.getLine(lastSegment.getEndPoint(), lastSegment.getEndAngle()));
		}
		
		return advance(speed, bounds, food);	
	}
	
	public final int moveTurn(boolean ccw, float speed, RectF bounds, FoodField food){
		// Mode 2 is a clockwise arc and mode 3 a counterclockwise one; switching direction also
		// starts a new arc at the head's end point and angle.
		int newMode = ccw ? 3 : 2;
		if(newMode != mode) {
			mode = newMode;
			Segment head = segments.getLast();
			ArcSegment s = factory.getArc(head.getEndPoint(), ccw, head.getEndAngle());
			segments.add(s);
		}
		
		return advance(speed, bounds, food);
	}
	
	public final void beginMeasure(){
		distanceTravelled = 0;
		Segment tail = segments.get(0);
		position.x = tail.getStartPoint().x;
		position.y = tail.getStartPoint().y;
		heading = tail.getStartAngle();
		// Must run after the latest advance and before nextPoint, so the measure sees the current
		// path.
		pathMeasure.setPath(path, false);
	}
	
	/**
	 * Starts a new segment of the same mode at the target point, keeping the head's end angle. The
	 * segments keep their end points current themselves, so the old head needs no closing.
	 */
	public final void setTarget(float x, float y){
		Segment lastSegment = segments.getLast();
		if(lastSegment != null) {
			target.x = x;
			target.y = y;
			
			Segment newSegment = null;
			switch(mode){
				case 1:
					newSegment = factory.getLine(target, lastSegment.getEndAngle());
					break;
				case 2:
					newSegment = factory.getArc(target, false, lastSegment.getEndAngle());
					break;
				case 3:
					newSegment = factory.getArc(target, true, lastSegment.getEndAngle());
					break;
			}
			if(newSegment != null) {
				segments.add(newSegment);
			}
		}
	}
		
	public final void reset(int startq, float offsetX, float offsetY){
		segments.clear();
		hitPoint = null;
		mode = 1;
		// The snake restarts short and grows toward startLength as each advance adds length.
		targetLength = GameSettings.startLength;
		currentLength = 0;
		
		// Start point in layout units, rotated for startq, then scaled and offset into screen
		// pixels in the same way as the food position.
		PointF trans = new PointF(160, 320);
		PointF p = rotatePoint(trans, startq, true);
		p.x *= GameSettings.scale;
		p.y *= GameSettings.scale;
		
		p.x += offsetX;
		p.y += offsetY;
		
		LineSegment head = factory.getLine(p, adjustAngle(270, startq, true));
		
		segments.add(head);
		// The one-unit step sets currentLength to 1 and rebuilds the path from the new single
		// segment.
		advance(1, null, null); //clear previous path
	}
	
	public final void draw(Canvas canvas, Paint paint) {
		canvas.drawPath(path, paint);
	}
	
	public final void updateHead(){
		Segment head = segments.getLast();
		position.x = head.getEndPoint().x;
		position.y = head.getEndPoint().y;
		heading = head.getEndAngle();
	}
	
	/**
	 * Walks 3 units per call. Heading comes from the unit tangent's x via acos and is mirrored
	 * when the tangent's y is negative, giving 0..360 degrees after the radian-to-degree
	 * factor. The clamp guards acos against rounding just outside -1..1.
	 */
	public final boolean nextPoint(){
		if(distanceTravelled < currentLength){
			boolean success = pathMeasure.getPosTan(distanceTravelled, posBuffer, tanBuffer);
			if(success){
				position.x = posBuffer[0];
				position.y = posBuffer[1];
				float dot = (float)(tanBuffer[0]/Math.sqrt(tanBuffer[0]*tanBuffer[0] + tanBuffer[1]*tanBuffer[1]));
				if(dot < -1) dot = -1; else if(dot > 1) dot = 1;
			    heading = (float)(Math.acos(dot));
			    // E.g. tangent (0, -1): dot is 0 and acos gives pi/2, then the negative y mirrors
			    // it to 3pi/2, which is 270 degrees.
			    if(tanBuffer[1] < 0) heading = (float)(Math.PI*2 - heading);
			    heading *= Segment.DEGREES_IN_RADIAN;
			    distanceTravelled += 3f;
			    return true;
			}else{
				return false;
			}
		}else {
			return false;
		}
	}
	
	public final void saveSnake(SharedPreferences.Editor editor, int startq, float offsetX, float offsetY){
		editor.putInt("SegmentsCount", segments.size());
		// Lengths and points are stored divided by scale, so a save can load on a screen of
		// another size.
		editor.putFloat("TargetLength", targetLength/GameSettings.scale);		
		
		Segment tail = segments.getFirst();
		PointF tmp = new PointF(tail.getStartPoint().x, tail.getStartPoint().y);
		
		tmp.x -= offsetX;
		tmp.y -= offsetY;
		tmp.x /= GameSettings.scale;
		tmp.y /= GameSettings.scale;
		
		PointF p = rotatePoint(tmp, startq, false);

		editor.putFloat("StartX", p.x);
		editor.putFloat("StartY", p.y);
		editor.putFloat("StartAngle", adjustAngle(tail.getStartAngle(), startq, false));
		
		int segmentCount = segments.size();
		for(int i = 0; i < segmentCount; i++){
			Segment s = segments.get(i);
			// Each segment is stored as its type under ST<index> and its length under
			// ST<index>SegLen.
			String name = "ST" + i;
			editor.putInt(name, s.getSegmentType());
			editor.putFloat(name + "SegLen", s.getLength()/GameSettings.scale);
		}
	}
	
	public final void loadSnake(SharedPreferences preferences, int startq, float offsetX, float offsetY){
		targetLength = preferences.getFloat("TargetLength", 0);
		
		targetLength *= GameSettings.scale;
		currentLength = 0;
		
		segments.clear();
		// The replay starts from a straight tail, whatever the snake was doing before.
		mode = 1;
		int segmentCount = preferences.getInt("SegmentsCount", 0);
		
		float startX = preferences.getFloat("StartX", 0);
		float startY = preferences.getFloat("StartY", 0);
		float startAngle = preferences.getFloat("StartAngle", 0);
		startAngle = adjustAngle(startAngle, startq, true);

		PointF p = rotatePoint(new PointF(startX, startY), startq, true);
		p.x *= GameSettings.scale;
		p.y *= GameSettings.scale;
		
		p.x += offsetX;
		p.y += offsetY;
		
		// A zero-length straight tail; since mode is 1, the replay either extends it or branches
		// off it.
		Segment tail = factory.getLine(p, startAngle);
		tail.increaseSegment(0);
		segments.add(tail);
		
		for(int i = 0; i < segmentCount; i++){
			String name = "ST" + i;
			int type = preferences.getInt(name, -1);
			float segmentLength = preferences.getFloat(name + "SegLen", 0);
			segmentLength *= GameSettings.scale;
			
			// Replay goes through the move methods, so consecutive saved segments of one type
			// merge into a single segment and the tail is trimmed to targetLength; unknown types,
			// including the -1 default, are skipped.
			switch(type){
				case 1:
					moveStraight(segmentLength, null, null);
					break;
				case 2:
					moveTurn(false, segmentLength, null, null);
					break;
				case 3:
					moveTurn(true, segmentLength, null, null);
					break;
			}
		}
		
		// Ends straight, appending a line if the replay ended on an arc, and rebuilds the path
		// with a zero-length step.
		moveStraight(0, null, null);
	}
}
