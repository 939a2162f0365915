/*
 * Defines the shared contract for path pieces: each grows and shrinks by a length, reports its
 * ends and its headings in degrees, appends itself to an android Path and tests crossings with a
 * segment and its perpendicular. Type codes tell lines, left arcs and right arcs apart, and the
 * constants convert between degrees and radians.
 */
package ru.valnovo.segments;

import android.graphics.Path;
import android.graphics.PointF;

public abstract class Segment {
    public static final int LINE_SEGMENT = 1;
    public static final int ARC_SEGMENT_LEFT = 2;
    public static final int ARC_SEGMENT_RIGHT = 3;
    public static final String SEG_LEN = "SegLen";
    public static final float DEGREES_IN_RADIAN = 57.29578F;
    public static final float RADIANS_IN_DEGREE = 0.017453292F;
    public static final float PI = 3.1415927F;

    public abstract Path addToPath(Path path);
    public abstract void decreaseSegment(float dLength);
    public abstract float getEndAngle();
    public abstract PointF getEndPoint();
    public abstract float getLength();
    public abstract int getSegmentType();
    public abstract float getStartAngle();
    public abstract PointF getStartPoint();
    public abstract void increaseSegment(float dLength);
    public abstract PointF intersection(PointF start);
    public abstract PointF intersection(PointF startNewSeg, PointF endNewSeg, float ans, float bns, float cns,
                                        PointF startPerp, PointF endPerp, float ap, float bp, float cp);
}
