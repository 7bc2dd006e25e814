/*
 * Scores the corners of a four-point outline: getMaxCosine returns the largest absolute corner
 * cosine, where 0 means right angles.
 */
package com.nornenix.photograph.gxyxy.tools;

import android.graphics.Point;

import java.util.ArrayList;

public class ScanUtils {
    private Boolean compareFloats(Double a,Double b){
        return (Math.abs(a-b)<1e-08F);
    }
    public static Double getMaxCosine (Double maxCosine,ArrayList<Point> approx){
        // The indices j%4, j-2 and j-1 put the corner at points 1, 2 and 3, so approx needs at
        // least four points.
        for (int j = 2; j < 5; j++){
            // find the maximum cosine of the angle between joint edges
            Double cosine = Math.abs(angle(approx.get(j%4), approx.get(j - 2), approx.get(j - 1)));
            maxCosine = Math.max(cosine,maxCosine);
        }
        return maxCosine;
    }
    private static Double angle(Point p1, Point p2, Point p0) {
        double dx1 = p1.x - p0.x;
        double dy1 = p1.y - p0.y;
        double dx2 = p2.x - p0.x;
        double dy2 = p2.y - p0.y;
        // The 1e-10 term keeps the divisor above zero when points coincide.
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }
}
