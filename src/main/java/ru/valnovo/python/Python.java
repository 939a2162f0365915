package ru.valnovo.python;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;

import java.util.LinkedList;

import ru.valnovo.food.Food;
import ru.valnovo.segments.Segment;
import ru.valnovo.segments.SegmentsPool;

/**
 * Holds the snake as ordered segments, tail first and head last. Each update grows the head and
 * trims the tail so the length never exceeds targetLength.
 */
public class Python
{
	// Inverse transform the angle
	public static float transformAngle(float angle, int orientation, boolean source)
	{
		// In portrait, source=true subtracts 90 and false adds 90, so the two calls undo each
		// other. Any other orientation returns the angle unchanged.
		float curAngle = angle;

		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			if (source)
				curAngle -= 90.0f;
			else
				curAngle += 90.0f;
		}

		return curAngle;
	}

	// Inverse transform the point
	public static PointF transformPoint(PointF pt, int orientation, float gHeight, boolean source)
	{
		// A new point is always returned and pt itself is not modified.
		PointF retPoint = new PointF(pt.x, pt.y);

		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			if (source){
				// The false branch below is the exact inverse of this mapping. With gHeight 320
				// and zero extra space, (100, 50) becomes (50, 220) and maps back to (100, 50).
				float x = pt.y + PythonSettings.EXTRA_SPACE_HOR/2.0f;
				float y = gHeight - pt.x - PythonSettings.EXTRA_SPACE_VERT/2.0f;
				retPoint.x = x;
				retPoint.y = y;
			}
			else{
				float x = gHeight - pt.y - PythonSettings.EXTRA_SPACE_VERT/2.0f;
				float y = pt.x - PythonSettings.EXTRA_SPACE_HOR/2.0f;
				retPoint.x = x;
				retPoint.y = y;
			}
		}

		return retPoint;
	}

	// Python's length and max length
	public float targetLength = 500.0f;
	private float actualLength = 0.0f;
	
	// Python's speed
	public static float PYTHON_SPEED = 0.104347825f;

	// Actual segments
	private final LinkedList<Segment> pythonSegments = new LinkedList<Segment>();

	private final Path path = new Path();

	private PointF wormHit = null;		// When hit, actual point of collision
	
	final PointF pt1 = new PointF();
	final PointF pt3 = new PointF();
	final PointF pt4 = new PointF();
	
	// Segments pool
	final SegmentsPool pool = new SegmentsPool(100, 100);

	public Python(float length)
	{	
		targetLength = length;
	}

	public void drawWorm(Canvas canvas, Paint paint)
	{
		canvas.drawPath(path, paint);
	}

	public float getLength()
	{
		return actualLength;
	}

	public PointF getWormHit()
	{
		return wormHit;
	}

	public void restoreState(SharedPreferences state, int orientation, float gHeight)
	{
		// Restore the target length and clear the segments
		targetLength = state.getFloat(PythonSettings.KEY_TARGET_LENGTH, 0.0f);

		// Target length is read before the replay below because every appended segment trims the
		// tail against it.
		actualLength = 0.0f;
		pythonSegments.clear();

		int segCount = state.getInt(PythonSettings.KEY_SEG_COUNT, 0);

		// Start from start segment
		float xPt = state.getFloat(PythonSettings.KEY_START_X, 0.0f);
		float yPt = state.getFloat(PythonSettings.KEY_START_Y, 0.0f);
		float startAngle = state.getFloat(PythonSettings.KEY_START_ANGLE, 0.0f);
		
		// Transform
		float angle = transformAngle(startAngle,orientation,true);
		PointF startPt = transformPoint(new PointF(xPt, yPt),  orientation, gHeight, true);
		
		Segment startSegment = pool.getLine(startPt, angle);
		startSegment.increaseSegment(0.0f);

		pythonSegments.add(startSegment);

		// Restore the python
		for (int i = 0; i < segCount; i++){
			String key = PythonSettings.KEY_SEGMENT_TYPE + Integer.toString(i);
			// Types 1 to 3 must match what getSegmentType returns when saving. A missing key reads
			// as -1, and it and any unknown type are skipped.
			int nextType = state.getInt(key, -1);
			float segLen = state.getFloat(key + "SegLen", 0.0f);

			switch (nextType)
			{
				case 1:		// Line
					{
						// Null bounds and food skip the wall and food checks during replay.
						straight(segLen, null, null);
					}
					break;

				case 2:		// Arc, turning with direction false
					{
						turn(false, segLen, null, null);
					}
					break;

				case 3:		// Arc, turning with direction true
					{
						turn(true, segLen, null, null);
					}
					break;

				default:
					break;
			}
		}

		// Ran out of segments, create a straight for now
		straight(0, null, null);
	}

	public void saveState(SharedPreferences.Editor state, int orientation, float gHeight)
	{
		state.putInt(PythonSettings.KEY_SEG_COUNT, pythonSegments.size());

		state.putFloat(PythonSettings.KEY_TARGET_LENGTH, targetLength);

		// Throws NoSuchElementException if there are no segments.
		Segment curSeg = pythonSegments.getFirst();

		// Save the start of the first segment
		PointF p = transformPoint(curSeg.getStartPoint(), orientation, gHeight, false);
		
		state.putFloat(PythonSettings.KEY_START_X, p.x);
		state.putFloat(PythonSettings.KEY_START_Y, p.y);

		float angle = transformAngle(curSeg.getStartAngle(), orientation, false);
		
		state.putFloat(PythonSettings.KEY_START_ANGLE, angle);

		int sz = pythonSegments.size();

		// Save the python
		for (int i = 0; i < sz; i++){
			Segment nextSegment = pythonSegments.get(i);

			// Keys are "ST" plus the index, with "SegLen" appended for the length. Entries past
			// the saved count may remain from older saves but are never read.
			String key = PythonSettings.KEY_SEGMENT_TYPE + Integer.toString(i);

			state.putInt(key, nextSegment.getSegmentType());
			state.putFloat(key + "SegLen", nextSegment.getLength());
		}
	}

	public void startPython(int orientation, float gHeight)
	{
		// Initialize the python
		pythonSegments.clear();

		wormHit = null;
		targetLength = PythonSettings.startLength;
		actualLength = 0.0f;

		float angle = transformAngle(45.0f,orientation,true);
		PointF startPt = transformPoint(new PointF(100.0f, 100.0f), orientation, gHeight,true);
		Segment startSegment = pool.getLine(startPt, angle);
				
		pythonSegments.add(startSegment);

		// Grows the first segment by one unit so the path is not empty before the first move.
		updateWorm(1.0f, null, null);
	}

	public boolean straight(float minLen, RectF gameBounds, Food foods)
	{
		Segment first = pythonSegments.getLast();

		// The new segment starts at the head's end point and end angle, which keeps the path
		// continuous.
		pythonSegments.add(pool.getLine(first.getEndPoint(), first.getEndAngle()));

		return updateWorm(minLen, gameBounds, foods);
	}

	public boolean turn(boolean toRight, float minLen, RectF gameBounds, Food foods)
	{
		Segment first = pythonSegments.getLast();

		Segment seg = pool.getArc(first.getEndPoint(), toRight, first.getEndAngle());

		pythonSegments.add(seg);

		return updateWorm(minLen, gameBounds, foods);
	}

	private void updatePath()
	{
		PointF startPoint = pythonSegments.get(0).getStartPoint();

		// The path is rebuilt from the tail on every update.
		path.rewind();
		path.moveTo(startPoint.x, startPoint.y);

		// Make sure we add the last one too
		int numSegments = pythonSegments.size();
		for (int i = 0; i < numSegments; i++){
			Segment next = pythonSegments.get(i);
			next.addToPath(path);
		}
	}

	// Move the python forward by specified amount
	public boolean updateWorm(float inc, RectF gameBounds, Food food)
	{
		actualLength += inc;

		// Increase our last segment
		Segment wormHead = pythonSegments.getLast();

		// Store the first point as it might be consumed
		pt1.x = wormHead.getEndPoint().x;
		pt1.y = wormHead.getEndPoint().y;

		wormHead.increaseSegment(inc);
		
		PointF pt2 = wormHead.getEndPoint();

		float extra = actualLength - targetLength;
		
		// actualLength is capped at targetLength, and the excess is cut from the tail below.
		if (extra > 0){
			// Let us see if we need to decrease any
			actualLength -= extra;
		}

		// Each pass shortens the tail by the remaining excess and subtracts its old length. An
		// excess of 1 on a 5-long tail leaves it at 4 and ends the loop. A 0.5-long tail is
		// removed and the remaining 0.5 carries to the next segment.
		while (extra > 0){
			Segment seg = pythonSegments.getFirst();

			float len = seg.getLength();

			seg.decreaseSegment(extra);
			extra -= len;

			if (seg.getLength() <= 0.0f){
				pythonSegments.removeFirst();
			}
		}

		updatePath();		

		// First check if we have been hit anywhere
		if (gameBounds != null){
			// Bounds are checked before self-collision, and null bounds skip this check.
			if (!gameBounds.contains(pt2.x, pt2.y)){
				wormHit = pt2;

				return true;
			}
		}
		
		float wormAngle = wormHead.getEndAngle();

		// The ends of a crosswise bar of PYTHON_WIDTH centred on the head, at heading plus 90
		// degrees. At heading 0 and width 6 the offset is (0, 3).
		float x = FloatMath.cos((90+wormAngle)*Segment.RADIANS_IN_DEGREE) * PythonSettings.PYTHON_WIDTH/2.0f;
		float y = FloatMath.sin((90+wormAngle)*Segment.RADIANS_IN_DEGREE) * PythonSettings.PYTHON_WIDTH/2.0f;
		
		pt3.x = pt2.x + x;
		pt3.y = pt2.y + y;
		pt4.x = pt2.x - x;
		pt4.y = pt2.y - y;
				
		// Line through pt3 and pt4 as Ax + By + C = 0.
		float A = pt3.y-pt4.y;
		float B = pt4.x-pt3.x;
		float C = -((pt3.x*A)+(pt3.y*B)); 

		// The head segment is left out of this loop and tested on its own below.
		int sz = pythonSegments.size()-1;

		float A2 = pt1.y-pt2.y;		// Line equation of pt1 and pt2
		float B2 = pt2.x-pt1.x;
		float C2 = -((pt1.x*A2)+(pt1.y*B2));

		// Now check if we need to hit a segment
		for (int i = 0; i < sz; i++){
			Segment wormWall = pythonSegments.get(i);

			wormHit = wormWall.intersection(pt1, pt2, A2, B2, C2, pt3, pt4, A, B, C);

			// If not null, we found an intersection, return now
			if (wormHit != null)
				return true;
		}

		// Now check if ourselves have been hit
		wormHit = pythonSegments.getLast().intersection(pt2);
		
		// A true result with getWormHit() null means food was reached rather than a collision.
		if (wormHit != null)
			return true;
		else if (food != null){
			if (food.checkPoint(pt2))
				return true;
		}

		return false;
	}
}
