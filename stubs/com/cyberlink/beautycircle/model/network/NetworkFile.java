// Stand-in for the social (beauty circle) SDK NetworkFile (not rebuilt): files to upload, described locally; with no server every upload fails.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.perfectcorp.model.Model;
import com.pf.common.utility.PromisedTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class NetworkFile {
    private NetworkFile() {
    }

    /** How long the server keeps a file, or what it is for. */
    public enum FileType {
        TTL1, TTL3, TTL7, TTL30, Share, LookEffect
    }

    /** A local file to upload, with its metadata. */
    public static class LocalFile extends Model {
        public String path;
        public String filePath;
        public String fileName;
        public String mimeType;
        public String name;
        public FileMetadata metadata;

        LocalFile(String path, FileMetadata metadata) {
            this.path = path;
            this.filePath = path;
            this.fileName = path != null ? new File(path).getName() : null;
            this.name = fileName;
            this.metadata = metadata;
        }
    }

    public static class FileInfo extends LocalFile {
        FileInfo(String path, FileMetadata metadata) {
            super(path, metadata);
        }
    }

    public static class UploadParam extends LocalFile {
        UploadParam(String path, FileMetadata metadata) {
            super(path, metadata);
        }
    }

    public static class UploadRequest extends LocalFile {
        UploadRequest(String path, FileMetadata metadata) {
            super(path, metadata);
        }
    }

    public static class UploadFileInfo extends LocalFile {
        UploadFileInfo(String path, FileMetadata metadata) {
            super(path, metadata);
        }
    }

    public static class UploadInfo extends LocalFile {
        UploadInfo(String path, FileMetadata metadata) {
            super(path, metadata);
        }
    }

    public static class UploadFile extends UploadInfo {
        UploadFile(String path, FileMetadata metadata) {
            super(path, metadata);
        }
    }

    /** The server's answer to an upload. */
    public static class UploadFileResult extends Model {
        public android.net.Uri originalUrl;
    }

    public static LocalFile createLocalFile(String path, FileMetadata metadata) {
        return new LocalFile(path, metadata);
    }

    public static UploadParam createUploadParam(String path, FileMetadata metadata) {
        return new UploadParam(path, metadata);
    }

    public static UploadRequest createUploadRequest(String path, FileMetadata metadata) {
        return new UploadRequest(path, metadata);
    }

    public static UploadFileInfo createUploadFile(String path, FileMetadata metadata) {
        return new UploadFileInfo(path, metadata);
    }

    public static UploadInfo createUploadInfo(String path, FileMetadata metadata) {
        return new UploadInfo(path, metadata);
    }

    /** The file's bytes, for a multipart body; a file that cannot be read throws UncheckedIOException. */
    public static byte[] toFileBody(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes;
    }

    public static PromisedTask<?, ?, UploadFileResult> uploadFile(String token, FileType type, LocalFile file) {
        return OfflineTask.failed("NetworkFile.uploadFile");
    }

    public static PromisedTask<?, ?, UploadFileResult> upload(String userId, FileType type, LocalFile file) {
        return OfflineTask.failed("NetworkFile.upload");
    }
}
