// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

public class CommonJNI {

    /** The pointer size of the running VM in bits (from os.arch). */
    public static int RuntimeHelper_GetNativePointerSizeInBits() {
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64") ? 64 : 32;
    }
}
