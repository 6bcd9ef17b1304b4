/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.galratix.games.oshirore;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galratix.games.oshirore.permission.C2D_MESSAGE";
    }
}
