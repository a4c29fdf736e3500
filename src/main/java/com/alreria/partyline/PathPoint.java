package com.alreria.partyline;

/**
 * One point of an AnimatorPath: the operation that reaches it and its x, y position.
 */
public class PathPoint {
    public static final int MOVE = 0;

    int mOperation;
    float mX, mY;

    public PathPoint(int op, float x, float y) {
        mOperation = op;
        mX = x;
        mY = y;
    }
}
