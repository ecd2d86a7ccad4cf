// Stand-in for the social (beauty circle) SDK CloudAlbumService (not rebuilt): the cloud-album backup; with no service it is off and holds nothing.
package com.cyberlink.beautycircle.service;

import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata;
import com.google.gson.Gson;

public final class CloudAlbumService {
    private CloudAlbumService() {
    }

    /** What goes with a photo to the cloud album: its files and its makeup description. */
    public static class ExtraUploadDesc {
        public String origPath;
        public String lookPath;
        /** The makeup description as its JSON text (a {@link CloudAlbumDetailMetadata}). */
        public String metadata;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static boolean isBackupEnabled() {
        return false;
    }

    public static boolean isStorageFull() {
        return false;
    }
}
