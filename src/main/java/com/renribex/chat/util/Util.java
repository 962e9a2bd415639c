/*
 * Helpers for downscaling bitmaps and checking runtime permissions. The decode methods read the
 * image bounds first, pick a power-of-two sample size from them, and then decode the reduced
 * bitmap. The permission methods compare the granted permissions with the app's list.
 */
package com.renribex.chat.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.renribex.chat.ReqPermissionActivity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class Util {
    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the
     * requested size. Example: 2000x1500 with a request of 400x300 gives halves of 1000x750. The
     * checks at 1 and 2 pass (500x375 still fits) and the check at 4 fails (250 < 400), so 4 is
     * returned and the bitmap decodes at 500x375. Images already within the request give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated; the flag must be cleared before the second decode or no bitmap is returned.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void checkPermission(Context context, String permission, Set<String> out_list) {
        int check = context.checkSelfPermission(permission);
        if(check != PackageManager.PERMISSION_GRANTED)
            out_list.add(permission);
    }

    public static String[] checkPermissions(Context context) {
        // Keeps each missing permission once, in iteration order; an empty array means all are
        // granted.
        Set<String> missing = new LinkedHashSet<>();

        HashMap<String, String> permHash = ReqPermissionActivity.createPermissionList(context);
        for(String perm : permHash.keySet()) {
            checkPermission(context, perm, missing);
        }

        return missing.toArray(new String[missing.size()]);
    }

    public static boolean isExternalStorageAccessPermitted(Context context) {
        // Before Android M, permissions are granted at install, and the short-circuit keeps
        // checkSelfPermission from being called on those versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

}
