package com.alreria.partyline;

import android.animation.TypeEvaluator;

/**
 * Moves in a straight line from one PathPoint to the next.
 */
public class PathEvaluator implements TypeEvaluator<PathPoint> {

    @Override
    public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
        float x = startValue.mX + t * (endValue.mX - startValue.mX);
        float y = startValue.mY + t * (endValue.mY - startValue.mY);
        return new PathPoint(endValue.mOperation, x, y);
    }
}
