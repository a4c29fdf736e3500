/*
 * Defines the C2D_MESSAGE permission name as a string constant.
 */
package com.alreria.partyline;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alreria.partyline.permission.C2D_MESSAGE";
    }
}
