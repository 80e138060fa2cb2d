/*
 * Holds one permission name as a string constant inside a nested permission class.
 */
package com.selrovik.foodcare;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "net.kidney.NKF.permission.MAPS_RECEIVE";
    }
}
