package com.cn.vellarex.recordh264;

/**
 * Permission name strings used by this app.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows access to the flashlight
         * <p>Protection level: normal
         */
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
