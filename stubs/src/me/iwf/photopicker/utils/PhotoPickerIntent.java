// Stand-in for me.iwf.photopicker.utils.PhotoPickerIntent (PhotoPicker library, old version):
// an Intent that opens PhotoPickerActivity with a maximum photo count and a camera-cell switch.
package me.iwf.photopicker.utils;

import android.content.Context;
import android.content.Intent;

import me.iwf.photopicker.PhotoPickerActivity;

public class PhotoPickerIntent extends Intent {

    public PhotoPickerIntent(Context packageContext) {
        super(packageContext, PhotoPickerActivity.class);
    }

    /** Most photos the user may select (the picker's "完成(n/max)"). */
    public void setPhotoCount(int photoCount) {
        putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, photoCount);
    }

    /** Whether the grid starts with a "拍照" cell that takes a new picture. */
    public void setShowCamera(boolean showCamera) {
        putExtra(PhotoPickerActivity.EXTRA_SHOW_CAMERA, showCamera);
    }
}
