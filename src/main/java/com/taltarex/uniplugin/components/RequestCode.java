/*
 * Holds twelve distinct int request codes, 0 through 11, so each code identifies exactly one kind
 * of request.
 */
package com.taltarex.uniplugin.components;

public class RequestCode {

    /**
     * A new code needs a value not yet used here, such as 12; otherwise it cannot be told apart
     * from an existing one.
     */
    public final static int REQUEST_REFRESH = 0;
    public final static int REQUEST_LOGIN = 1;
    public final static int REQUEST_PERMISSION = 2;
    public final static int REQUEST_CAMERA_CAPTURE = 3;
    public final static int REQUEST_PICK_IMAGE = 4;
    public final static int REQUEST_CROP_PIC = 5;
    public final static int REQUEST_PICK_VIDEO = 6;
    public final static int REQUEST_CAPTURE_VIDEO = 7;
    public final static int REQUEST_PUBLISH_DISCUSS = 8;
    public final static int REQUEST_PICK_FILE = 9;
    public final static int REQUEST_PICK_VIDEO_PIC = 10;
    public final static int REQUEST_PICK_LOACTION = 11;
}
