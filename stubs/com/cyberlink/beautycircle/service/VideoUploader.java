// Stand-in for the social (beauty circle) SDK VideoUploader (not rebuilt): uploads a video for sharing; with no server the upload fails.
package com.cyberlink.beautycircle.service;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;

import io.reactivex.Single;

public final class VideoUploader {
    private VideoUploader() {
    }

    /** Answers the uploaded video's url; here it fails. */
    public static Single<String> upload(Uri uri, Activity activity) {
        return Single.error(new IOException("VideoUploader: no server is connected"));
    }
}
