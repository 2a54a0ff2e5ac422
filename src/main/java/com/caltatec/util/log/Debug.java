/*
 * Holds a compile-time switch, set to on; the class cannot be instantiated.
 */
package com.caltatec.util.log;

public class Debug {

    public static final boolean ON = true;
    
    private Debug() {

    }
}
