// Stand-in for Pix's Options (not served by the registry): the picker's settings, passed to the
// picker activity in its intent (hence Serializable).
package com.fxn.pix;

import java.io.Serializable;

public class Options implements Serializable {

    public enum Mode {
        Picture
    }

    private int requestCode;
    private int count = 1;
    private boolean frontfacing;
    private int spanCount = 4;
    private Mode mode = Mode.Picture;
    private int videoDurationLimitInSeconds;
    private int screenOrientation = -1; // ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    private String path = "/pix/images";

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** How many images may be picked. */
    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    public int getCount() {
        return count;
    }

    /** Asks the camera for its front lens. */
    public Options setFrontfacing(boolean frontfacing) {
        this.frontfacing = frontfacing;
        return this;
    }

    public boolean isFrontfacing() {
        return frontfacing;
    }

    /** Columns of the image grid. */
    public Options setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public Options setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public Options setVideoDurationLimitinSeconds(int seconds) {
        this.videoDurationLimitInSeconds = seconds;
        return this;
    }

    /** An ActivityInfo.SCREEN_ORIENTATION_* value for the picker screen. */
    public Options setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    /** Folder (under Pictures) that new camera photos are saved in. */
    public Options setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }
}
