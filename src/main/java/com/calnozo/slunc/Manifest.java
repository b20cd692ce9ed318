/*
 * Groups two custom permission name strings in a nested permission class for use in code.
 */
package com.calnozo.slunc;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.calnozo.slunc.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.calnozo.slunc.permission.MAPS_RECEIVE";
    }
}
