/*
 * Models one circular arc of a path that grows at its head and shrinks at its tail. init places
 * the circle's center one radius to the right or left of the heading at the start point.
 * increaseSegment extends the sweep, decreaseSegment trims the tail while keeping the head fixed,
 * and addToPath appends the arc to an android Path. Angles are kept in degrees, measured from the
 * center, and getStartAngle and getEndAngle turn them into travel headings. The radius and the
 * self-closing length are static, so every arc shares them.
 */
package ru.valnovo.segments;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;

import ru.valnovo.python.PythonSettings;

public class ArcSegment extends Segment {
    /**
     * Shared by every arc. fullLength is the circumference minus 10, for example about 178.5 for
     * radius 30, and it is the length at which an arc reports closing on itself.
     */
    private static float DEFAULT_RADIUS = 30f;
    private static float fullLength = 2 * PI * DEFAULT_RADIUS - 10;
    private static float radius = DEFAULT_RADIUS;

    /**
     * length is in path units. startAngle points from the center to the tail in degrees.
     * sweepAngle is signed: positive when direction is true and negative otherwise.
     */
    private float length = 0;
    private float startAngle = 0;
    private float sweepAngle = 0;

    /**
     * true yields ARC_SEGMENT_RIGHT and false yields ARC_SEGMENT_LEFT in getSegmentType.
     */
    private boolean direction = true;

    private final RectF oval = new RectF();
    private final PointF startPoint = new PointF();
    private final PointF endPoint = new PointF();
    private final PointF center = new PointF();

    /**
     * Every method reads the static radius, so this takes effect for all arcs, including ones
     * already initialized.
     */
    public static void setDefaultRadius(float defRadius) {
        DEFAULT_RADIUS = defRadius;
        fullLength = 2 * PI * DEFAULT_RADIUS - 10;
        radius = DEFAULT_RADIUS;
    }

    @Override
    public Path addToPath(Path path) {
        // Android's arcTo adds a straight line from the path's current point to the arc start when
        // the two differ.
        path.arcTo(oval, startAngle, sweepAngle);
        return path;
    }

    @Override
    public void decreaseSegment(float dLength) {
        length -= dLength;
        float newSweepAngle = length / radius * DEGREES_IN_RADIAN;

        // The tail is cut by moving startAngle by the removed sweep, so startAngle plus sweepAngle
        // (the head) stays put. For example, start 270 with sweep 90 ends at 360, and trimming to
        // a sweep of 60 gives start 300, still ending at 360.
        if(direction) {
            startAngle += sweepAngle - newSweepAngle;
            sweepAngle = newSweepAngle;
        } else {
            // Here sweepAngle is negative, so minus sweepAngle is the old magnitude and startAngle
            // decreases by the removed amount, which again keeps the head fixed.
            startAngle -= -sweepAngle - newSweepAngle;
            sweepAngle = -newSweepAngle;
        }
    }

    @Override
    public float getEndAngle() {
        // The tangent heading is the radial angle plus 90 for a right arc and plus 270 for a left
        // arc. Java's % keeps the sign, so a negative angle gives a negative result.
        return direction? (startAngle + sweepAngle + 90) % 360 : (startAngle + sweepAngle + 270) % 360;
    }

    @Override
    public PointF getEndPoint() {
        // The point is recomputed into one shared PointF on each call, so a reference kept by a
        // caller changes on the next call.
        endPoint.x = center.x + radius * FloatMath.cos((startAngle + sweepAngle)* RADIANS_IN_DEGREE);
        endPoint.y = center.y + radius * FloatMath.sin((startAngle + sweepAngle)* RADIANS_IN_DEGREE);
        return endPoint;
    }

    @Override
    public float getLength() {
        return length;
    }

    @Override
    public int getSegmentType() {
        return direction? ARC_SEGMENT_RIGHT : ARC_SEGMENT_LEFT;
    }

    @Override
    public float getStartAngle() {
        return direction? (startAngle + 90) % 360 : (startAngle + 270) % 360;
    }

    @Override
    public PointF getStartPoint() {
        startPoint.x = center.x + radius * FloatMath.cos(startAngle * RADIANS_IN_DEGREE);
        startPoint.y = center.y + radius * FloatMath.sin(startAngle * RADIANS_IN_DEGREE);
        return startPoint;
    }

    @Override
    public void increaseSegment(float dLength) {
        // Only the sweep changes, so the head advances while the tail stays put. For example,
        // radius 30 and length 47.12 give a sweep of about 90 degrees.
        length += dLength;

        if(direction) {
            sweepAngle = length / radius * DEGREES_IN_RADIAN;
        } else {
            sweepAngle = -(length / radius * DEGREES_IN_RADIAN);
        }
    }

    /**
     * Resets the arc to zero length at startPoint with heading angle in degrees. For true, the
     * center lies at angle+90 and startAngle = angle+270 points back to the start, so
     * getStartAngle returns angle. For example, start (100,100), angle 0 and radius 30 give center
     * (100,130) and startAngle 270.
     */
    public void init (PointF startPoint, boolean direction, float angle) {
        float x,y;
        startAngle = 0;
        sweepAngle = 0;
        length = 0;

        this.startPoint.x = startPoint.x;
        this.startPoint.y = startPoint.y;

        this.direction = direction;
        if(direction) {
            startAngle = angle + 270;
            x = startPoint.x + radius * FloatMath.cos((angle + 90) * RADIANS_IN_DEGREE);
            y = startPoint.y + radius * FloatMath.sin((angle + 90) * RADIANS_IN_DEGREE);
        } else {
            startAngle = angle + 90;
            x = startPoint.x + radius * FloatMath.cos((angle + 270) * RADIANS_IN_DEGREE);
            y = startPoint.y + radius * FloatMath.sin((angle + 270) * RADIANS_IN_DEGREE);
        }
        // arcTo needs the bounding box of the whole circle, not just of the swept part.
        oval.left = x - radius;
        oval.top = y - radius;
        oval.right = x + radius;
        oval.bottom = y + radius;
        center.x = x;
        center.y = y;
    }

    @Override
    public PointF intersection(PointF start) {
        // Only the length is checked. Once the arc nearly closes a full circle it reports a hit at
        // the given point itself; otherwise it returns null.
        if (length >= fullLength)
            return start;
        else
            return null;
    }

    @Override
    public PointF intersection(PointF startNewSeg, PointF endNewSeg, float ans, float bns, float cns,
                               PointF startPerp, PointF endPerp, float ap, float bp, float cp) {
        float A, B, C;
        // Quick rejection: if the tested segment's end lies farther than radius plus the python
        // width from the center on either axis, no chord can be reached.
        if (((endNewSeg.x > center.x) ? (endNewSeg.x - center.x) : (center.x - endNewSeg.x)) > radius
                + PythonSettings.PYTHON_WIDTH)
            return null;
        if (((endNewSeg.y > center.y) ? (endNewSeg.y - center.y) : (center.y - endNewSeg.y)) > radius
                + PythonSettings.PYTHON_WIDTH)
            return null;

        // The arc is approximated by chords of at most 30 degrees each
        int delta = Math.abs((int) sweepAngle / 30) + 1;
        // The cast binds to sweepAngle before dividing. A 95 degree sweep gives 95/30 = 3, plus 1,
        // so four chords of 23.75 degrees, and so does -95. The sector keeps the sweep's sign so
        // the chords follow the arc.
        float sector = sweepAngle / delta * RADIANS_IN_DEGREE;

        float sAngle = startAngle * RADIANS_IN_DEGREE;
        float eAngle = sAngle + sector;

        // The first chord runs from the tail toward the head.
        float cx1 = center.x + radius * FloatMath.cos(sAngle);
        float cy1 = center.y + radius * FloatMath.sin(sAngle);
        float cx2 = center.x + radius * FloatMath.cos(eAngle);
        float cy2 = center.y + radius * FloatMath.sin(eAngle);
        float f1, d1, u1, f2, d2, u2;
        for (int i = 0; i < delta; i++) {
            // A x + B y + C = 0 is the line through both chord ends, the same form LineSegment
            // uses for its own line.
            A = cy1 - cy2;
            B = cx2 - cx1;
            C = -(A * cx1 + B * cy1);
            // The f values give the side of the chord on which each end of the tested segment
            // lies, and the d values give the side of the tested line on which each chord end
            // lies. Both products must be below -0.01, so grazing touches are ignored.
            f1 = A * startNewSeg.x + B * startNewSeg.y + C;
            f2 = A * endNewSeg.x + B * endNewSeg.y + C;

            d1 = ans * cx1 + bns * cy1 + cns;
            d2 = ans * cx2 + bns * cy2 + cns;
            if ((f1 * f2 < -0.01) && (d1 * d2 < -0.01)) {
                // f1 / (f1 − f2) is the fraction along the tested segment at which the chord line
                // is crossed. A segment with line coefficients a, b runs along (b, −a).
                u1 = f1 / (f1 - f2);
                PointF Inter = new PointF();
                Inter.x = startNewSeg.x + u1 * bns;
                Inter.y = startNewSeg.y - u1 * ans;
                return Inter;
            } else {
                // When the main segment misses this chord, the perpendicular segment gets the same
                // test before moving on.
                f1 = A * startPerp.x + B * startPerp.y + C;
                f2 = A * endPerp.x + B * endPerp.y + C;
                d1 = ap * cx1 + bp * cy1 + cp;
                d2 = ap * cx2 + bp * cy2 + cp;
                if ((f1 * f2 < -0.01) && (d1 * d2 < -0.01)) {
                    u1 = f1 / (f1 - f2);
                    PointF Inter = new PointF();
                    Inter.x = startPerp.x + u1 * bp;
                    Inter.y = startPerp.y - u1 * ap;
                    return Inter;
                } else {
                    // The old chord end becomes the new start, so consecutive chords share a point
                    // and only one new point is computed per step.
                    sAngle = eAngle;
                    eAngle = sAngle + sector;
                    cx1 = cx2;
                    cy1 = cy2;
                    cx2 = center.x + radius * FloatMath.cos(eAngle);
                    cy2 = center.y + radius * FloatMath.sin(eAngle);
                }
            }
        }
        // No chord was crossed by either segment.
        return null;
    }
}
