/*
 * Static helpers for image files: recursive deletion, turning a Uri into a file path, and writing
 * a Bitmap as JPEG.
 */
package cn.valrara.tangbang.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件的路径、保存和删除
 */
public class BitmapFileUtil {

    /** 删除目录和其中的一切 */
    public static void deleteDir(File dir) {
        // A plain file lists as null, so the recursion ends there and the file itself is deleted;
        // delete results are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    /** file:和content:(媒体库)的Uri得到文件路径；得不到时返回null */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri without a scheme, or with the file scheme, already carries the path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other schemes go through the content resolver and read the media DATA column; a null
        // cursor or an empty result gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** 存为JPEG，目录不存在时先建好 */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 90 of 100; the stream is closed in finally even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
