/*
 * Builds the app's folder paths on external storage, each ending in '/': skd/ and skd/avatar/.
 * mkdirs is called for any that is missing before the path is returned.
 */
package com.taltarel.shangkeduo.util;

import android.os.Environment;

import java.io.File;

public class PathUtils {

    public static String getSdcardRoot() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    public static String ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    // 获取App的工作目录
    public static String getAppDir() {
        return ensureDir(getSdcardRoot() + "skd/");
    }

    // 获取头像的工作目录
    public static String getAvatarDir() {
        return ensureDir(getAppDir() + "avatar/");
    }

    // 获取上传头像的暂存文件
    public static String getAvatarTmpPath() {
        // Returns a path only. The tmp file itself is not created here.
        return getAvatarDir() + "tmp";
    }

}
