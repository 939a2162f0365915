/*
 * Models a straight piece of the path with a fixed heading that grows at its head and shrinks at
 * its tail. increaseSegment recomputes the end from the start, while decreaseSegment slides the
 * start forward, so repeated calls move the segment like a sliding window. Its crossing test tries
 * the tested segment first, then the perpendicular.
 */
package ru.valnovo.segments;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.FloatMath;

public class LineSegment extends Segment {
    private final PointF startPoint = new PointF();
    private final PointF endPoint = new PointF();

    /**
     * The angle is in radians, converted once in init.
     */
    private float length = 0;
    private float angle = 0;

    @Override
    public Path addToPath(Path path) {
        // lineTo draws from the path's current point, so the previous piece must already end at
        // startPoint.
        path.lineTo(endPoint.x, endPoint.y);
        return path;
    }

    @Override
    public void decreaseSegment(float dLength) {
        // Only the start moves; endPoint stays valid because length shrinks by the same amount.
        // For example, start (0,0), heading 0 and length 50 decreased by 20 give start (20,0),
        // length 30 and end still (50,0).
        length -= dLength;
        startPoint.x += dLength * FloatMath.cos(angle);
        startPoint.y += dLength * FloatMath.sin(angle);
    }

    @Override
    public float getEndAngle() {
        // The start and end headings are the same value for a straight piece.
        return angle * DEGREES_IN_RADIAN;
    }

    @Override
    public PointF getEndPoint() {
        return endPoint;
    }

    @Override
    public float getLength() {
        return length;
    }

    @Override
    public int getSegmentType() {
        return LINE_SEGMENT;
    }

    @Override
    public float getStartAngle() {
        return angle * DEGREES_IN_RADIAN;
    }

    @Override
    public PointF getStartPoint() {
        return startPoint;
    }

    @Override
    public void increaseSegment(float dLength) {
        length += dLength;
        // The end is rebuilt from the current start. Continuing the example above, adding 10 gives
        // length 40 and end (60,0).
        endPoint.x = startPoint.x + length * FloatMath.cos(angle);
        endPoint.y = startPoint.y + length * FloatMath.sin(angle);
    }

    public void init (PointF startPoint, float angle) {
        length = 0;
        this.startPoint.x = startPoint.x;
        this.startPoint.y = startPoint.y;
        this.angle = angle * RADIANS_IN_DEGREE;
        // A zero increase makes endPoint equal to startPoint.
        increaseSegment(0);
    }

    @Override
    public PointF intersection(PointF start) {
        // A line never reports a self-closing hit, unlike an arc that has reached fullLength.
        return null;
    }

    @Override
    public PointF intersection(PointF startNewSeg, PointF endNewSeg, float ans, float bns, float cns,
                               PointF startPerp, PointF endPerp, float ap, float bp, float cp) {
        // These are the coefficients of this segment's line A x + B y + C = 0, built from its two
        // ends.
        float A = startPoint.y - endPoint.y;
        float B = endPoint.x - startPoint.x;
        float C = -(startPoint.x * A + startPoint.y * B);

        float f1 = A * startNewSeg.x + B * startNewSeg.y + C;
        float f2 = A * endNewSeg.x + B * endNewSeg.y + C;

        float d1 = startPoint.x * ans + startPoint.y * bns + cns;
        float d2 = endPoint.x * ans + endPoint.y * bns + cns;

        // The test needs a strict crossing on both lines, with -0.01 as the margin.
        if ((f1 * f2 < -0.01) && (d1 * d2 < -0.01)) {
            float u1 = f1 / (f1 - f2);
            PointF Inter = new PointF();
            Inter.x = startNewSeg.x + u1 * bns;
            Inter.y = startNewSeg.y - u1 * ans;
            return Inter;
        } else {
            // Else see if perpendicular has anything
            f1 = A * startPerp.x + B * startPerp.y + C;
            f2 = A * endPerp.x + B * endPerp.y + C;

            d1 = startPoint.x * ap + startPoint.y * bp + cp;
            d2 = endPoint.x * ap + endPoint.y * bp + cp;

            if ((f1 * f2 < -0.01) && (d1 * d2 < -0.01)) {
                float u1 = f1 / (f1 - f2);
                PointF Inter = new PointF();
                Inter.x = startPerp.x + u1 * bp;
                Inter.y = startPerp.y - u1 * ap;
                return Inter;
            }

            return null;
        }
    }
}
