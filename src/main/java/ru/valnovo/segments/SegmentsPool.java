/*
 * Preallocates arcs and lines and hands them out in round-robin order, reinitializing each one on
 * checkout, so no allocation happens while the path changes. A segment returned one pool-size of
 * calls earlier is reused and overwritten. For example, with three arcs the fourth getArc returns
 * the first arc again.
 */
package ru.valnovo.segments;

import android.graphics.PointF;

public class SegmentsPool {
    private final ArcSegment[] arcPool;
    private final LineSegment[] linePool;

    private int arcPullIndex = 0;
    private int linePullIndex = 0;

    public SegmentsPool(int arcPoolSize, int linePoolSize) {
        arcPool = new ArcSegment[arcPoolSize];
        linePool = new LineSegment[linePoolSize];
        for (int i = 0; i < arcPoolSize; i++)
            arcPool[i] = new ArcSegment();
        for (int i = 0; i < linePoolSize; i++)
            linePool[i] = new LineSegment();
    }

    public ArcSegment getArc(PointF startPoint, boolean direction, float angle) {
        // The index wraps to zero after the last slot.
        ArcSegment arc = arcPool[arcPullIndex++];
        if (arcPullIndex >= arcPool.length)
            arcPullIndex = 0;
        arc.init(startPoint, direction, angle);
        return arc;
    }

    public LineSegment getLine(PointF startPoint, float angle) {
        LineSegment line = linePool[linePullIndex++];
        if (linePullIndex >= linePool.length)
            linePullIndex = 0;
        line.init(startPoint, angle);
        return line;
    }
}
