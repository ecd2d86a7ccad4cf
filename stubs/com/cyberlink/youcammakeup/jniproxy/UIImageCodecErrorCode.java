// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageCodecErrorCode {
    UIIMGCODEC_NOERROR, UIIMGCODEC_DISK_FULL, UIIMGCODEC_FILE_NOT_FOUND;
}
