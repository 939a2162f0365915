/*
 * Round food of a fixed radius: it picks a spot at least radius plus PYTHON_WIDTH from each edge
 * of the bounds, and tries again when the spot falls inside a registered avoid area. The radius,
 * paint and avoid list are static, so setColor or a new area changes every instance.
 */
package ru.valnovo.food;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.LinkedList;

import ru.valnovo.python.PythonSettings;

public class SimplePizza extends Food {
	private final static int maxIterations = 15;
	public  static float radius = 15;
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private static LinkedList<RectF> avoidAreas = new LinkedList<RectF>();
	
	public static void addAreaToAvoid(RectF r) {
		avoidAreas.add(r);
	}
	
	public static void clearAreasToAvoid() {
		avoidAreas.clear();
	}
	
	/**
	 * A static method, so it hides Food.nextFood rather than overriding it; callers must name
	 * SimplePizza to get this placement.
	 */
	public static void nextFood() {
		int i = 0;
		boolean blocked;
		do {
			blocked = false;
			i++;
			// With W = radius + PYTHON_WIDTH, x lands in [startX + W, startX + mWidth - W).
			x = startX + radius + PythonSettings.PYTHON_WIDTH + r.nextInt((int) (mWidth - (radius + PythonSettings.PYTHON_WIDTH)*2));
			y = startY + radius + PythonSettings.PYTHON_WIDTH + r.nextInt((int) (mHeight- (radius + PythonSettings.PYTHON_WIDTH)*2));
			// This r shadows the Random field r only inside the loop.
			for (RectF r : avoidAreas) {
				if (r.contains(x, y)) {
					blocked = true;
					break;
				}
			}
		} while ((i < maxIterations) && (blocked));
	}
	
	@Override
	public boolean checkPoint(PointF p) {
		float dx = p.x - x;
		float dy = p.y - y;
		// The comparison is strict: with radius 15, dx 9 and dy 12 give a distance of exactly 15,
		// which misses.
		return Math.sqrt(dx*dx + dy*dy) < radius;
	}

	@Override
	public void draw(Canvas c) {
		c.drawCircle(x, y, radius, paint);
	}
	
	public void setColor(int color) { paint.setColor(color); }
}
