// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** What a project file holds: the image size and data. */
public class ProjectInfo {

    int width;
    int height;
    byte[] data = new byte[0];
    private String fileName;

    /** The name of the project file, or null when it was not saved to a file. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
