// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

/** The base of the render filters (the library's shrunk name). */
public class m {
}
