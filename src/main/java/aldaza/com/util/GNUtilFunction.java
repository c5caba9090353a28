/*
 * Static helpers used across the app for relogin, bitmap drawing and loading, OLE-style
 * timestamps, image picking, and turning content Uris into file paths. getImagePathFromUri asks
 * the media provider for a file path first and falls back to getFilePathForN, which copies the
 * content into the cache directory. None of them keep any state.
 */
package aldaza.com.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 公共函数
 */
public class GNUtilFunction {

    //重新登录：打开登录界面并关闭当前界面
    public static void ReLogin(Activity activity) {
        Intent intent = new Intent(activity, aldaza.com.LoginActivity.class);
        // The action string lets the login screen tell a relogin apart from a normal start.
        intent.setAction("AldaZa.OSP.Relogin");
        activity.startActivity(intent);
        // Finishing the current screen keeps it from staying behind the login screen.
        activity.finish();
    }

    //在base的副本上(x,y)处画overlay
    public static Bitmap UnitBitmap(Bitmap base, Bitmap overlay, int x, int y) {
        // Drawing needs a mutable bitmap, so the drawing goes onto a mutable ARGB_8888 copy and
        // the caller's base bitmap is never changed.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(overlay, x, y, null);
        return result;
    }

    //当前时间，Windows OLE日期格式（1899-12-30起的天数，小数为一天中的时间）
    public static String FormatDateToWindowDoubleString() {
        // The zone offset is added so the fraction of the day matches local wall-clock time, not
        // UTC.
        long local = System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Milliseconds divided by 86400000 give days since 1970-01-01, and 25569 more days reach
        // back to 1899-12-30. For example, local midnight on 1970-01-02 gives 1 + 25569 = 25570.0.
        double days = local / 86400000.0 + 25569.0;
        return Double.toString(days);
    }

    public static void selectImageUri(Activity activity, int requestCode) {
        // GET_CONTENT lets any app that offers images answer, while the variant below picks only
        // from the media store's external images.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void selectImageUriAfterAndroid19(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    //由Uri得到图片路径
    public static String getImagePathFromUri(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries its path, so no query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // The media DATA column holds a file path when the provider has one.
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null) {
                    return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // This is reached when the query fails, finds no row or returns a null path, and it costs
        // a copy of the content.
        return getFilePathForN(context, uri);
    }

    public static String getImagePathFromUriAfter19(Context context, Uri uri) {
        return getImagePathFromUri(context, uri, null, null);
    }

    //Android 7以后content Uri不能直接得到路径，把内容复制到缓存目录
    public static String getFilePathForN(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment is used only if the provider gives no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the last name part is kept, so a name containing '/' still lands directly in the
        // cache directory. A cached file with the same name is overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy returns null, not a path to a partial file.
            return null;
        }
        return file.getAbsolutePath();
    }

    public static void CreateDirectorys(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
    }

    public static Bitmap loadBitmap(String path, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }
}
