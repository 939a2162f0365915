package ru.valnovo.segments;

import static org.junit.Assert.*;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the head meets the body: the crash mark lies on the crossing segment and on the body. */
@RunWith(RobolectricTestRunner.class)
public class SegmentsTest {
	private static final SegmentsPool pool = new SegmentsPool(1, 1);

	/** Tests the segment from a to b, with the head edge from c to d, as Snake does. */
	private static PointF hit(Segment body, PointF a, PointF b, PointF c, PointF d) {
		return body.intersection(a, b, a.y - b.y, b.x - a.x, -(a.x * (a.y - b.y) + a.y * (b.x - a.x)),
				c, d, c.y - d.y, d.x - c.x, -(c.x * (c.y - d.y) + c.y * (d.x - c.x)));
	}

	private static void assertOn(PointF p, PointF a, PointF b) {
		float dx = b.x - a.x, dy = b.y - a.y;
		assertEquals("on the line through a and b", 0, ((p.x - a.x) * dy - (p.y - a.y) * dx) / Math.hypot(dx, dy), 0.01);
		float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy);
		assertTrue("between a and b", t >= 0 && t <= 1);
	}

	@Test
	public void theHeadEdgeReachingAStraightBody() {
		LineSegment body = pool.getLine(new PointF(0, 0), 0);
		body.increaseSegment(100);

		// The move stays beside the body and only the head's edge reaches it (SnakeTest crosses
		// a straight body with the move itself).
		PointF hit = hit(body, new PointF(60, -4), new PointF(70, -2), new PointF(69, 3), new PointF(71, -7));
		assertEquals(69.6, hit.x, 0.01);
		assertEquals(0, hit.y, 0.01);
	}

	@Test
	public void crossingAnArcOfTheBody() {
		ArcSegment body = pool.getArc(new PointF(0, 0), true, 0);
		body.increaseSegment((float) (Math.PI * 30 / 2));
		PointF center = new PointF(0, 30);

		PointF a = new PointF(15, 20), b = new PointF(28, 2);
		PointF hit = hit(body, a, b, new PointF(25, 0), new PointF(31, 4));
		assertOn(hit, a, b);
		assertEquals("on a chord of the arc", 29.7, Math.hypot(hit.x - center.x, hit.y - center.y), 0.3);

		PointF c = new PointF(17, 9), d = new PointF(25, 3);
		hit = hit(body, new PointF(18, 14), new PointF(20, 12), c, d);
		assertOn(hit, c, d);
		assertEquals(29.7, Math.hypot(hit.x - center.x, hit.y - center.y), 0.3);
	}
}
