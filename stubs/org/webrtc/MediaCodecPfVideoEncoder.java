// Stand-in for the MediaCodec video encoder of the app maker's WebRTC build (not served here): only the type its one caller names.
package org.webrtc;

/**
 * The hardware (MediaCodec) encoder of a video call's stream; the call SDK drives it.
 */
public class MediaCodecPfVideoEncoder {
}
