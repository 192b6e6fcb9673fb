/*
 * Loads the native library "XbayM" when the class is first initialized and declares 22 static
 * native methods, each taking one int and returning nothing. Their behavior lives entirely in the
 * native code.
 */
package com.pelvanix;

public class TixIaAUrlp {
    static {
        // If the library is missing for the device's ABI, loadLibrary throws UnsatisfiedLinkError,
        // class initialization fails, and every later use of this class fails too.
        System.loadLibrary("XbayM");
    }

    /**
     * JNI links each declaration to a native symbol built from package, class and method name, so
     * renaming any of them breaks linking at first call.
     */
    public static native void classes10ab0(int x);

    public static native void classes11ab0(int x);

    public static native void classes12ab0(int x);

    public static native void classes13ab0(int x);

    public static native void classes14ab0(int x);

    public static native void classes15ab0(int x);

    public static native void classes16ab0(int x);

    public static native void classes17ab0(int x);

    public static native void classes18ab0(int x);

    public static native void classes19ab0(int x);

    public static native void classes20ab0(int x);

    public static native void classes21ab0(int x);

    public static native void classes22ab0(int x);

    public static native void classes2ab0(int x);

    public static native void classes3ab0(int x);

    public static native void classes4ab0(int x);

    public static native void classes5ab0(int x);

    public static native void classes6ab0(int x);

    public static native void classes7ab0(int x);

    public static native void classes8ab0(int x);

    public static native void classes9ab0(int x);

    public static native void classesab0(int x);
}
