package com.alreria.partyline;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The points an ObjectAnimator runs through (with PathEvaluator), in order.
 */
public class AnimatorPath {
    ArrayList<PathPoint> mPoints = new ArrayList<PathPoint>();

    public void moveTo(float x, float y) {
        mPoints.add(new PathPoint(PathPoint.MOVE, x, y));
    }

    public Collection<PathPoint> getPoints() {
        return mPoints;
    }
}
