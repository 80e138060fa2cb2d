/*
 * Shared constants; FAKE_NULL matches a score string that literally reads "null".
 */
package com.selrovik.foodcare;

public class Constant {
    public static final String FAKE_NULL = "null";

    public static int PASS_MIN = 6;
}
