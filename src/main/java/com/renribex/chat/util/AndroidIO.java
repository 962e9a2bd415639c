/*
 * Picks where the app keeps shared files and chat logs. External storage is used only when storage
 * permission is granted and the volume is mounted writable, and each of the two stores can also be
 * turned off in settings. Paths end in a separator so subdirectory names can be appended directly.
 * Each store is enabled in Persistency only after its directory was created.
 */
package com.renribex.chat.util;

import android.content.Context;
import android.os.Environment;

import com.av.comm.proto.Persistency;

import java.io.File;

public class AndroidIO {
    public static boolean isExternalStorageWritable() {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return true;
        else
            return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only mounts still count as readable, unlike the writable check above.
        if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;
        else
            return false;
    }

    public static String getPrivateAppDir(Context context) { return appendSeparator(context.getFilesDir().getPath()); }
    public static String getExternalStorageDir() {return appendSeparator(Environment.getExternalStorageDirectory().getPath()); }
    public static String getExportDir() { return getExternalStorageDir() + "BlueComm/"; }

    private static String appendSeparator(String str) {
        // Example: "/data/app/files" becomes "/data/app/files/", while a path that already ends in
        // the separator is returned unchanged.
        if(!str.endsWith(File.separator))
            str += File.separator;
        return str;
    }

    public static void setupAndEnableFileStores(Context context) {
        // Both settings default to true, yet neither can select external storage unless canUseExt
        // holds, so a missing permission silently falls back to the private directory.
        boolean canUseExt = Util.isExternalStorageAccessPermitted(context) && isExternalStorageWritable(),
                useExtFileDir = Settings.get(context, Settings.USE_EXTERN_FILE_DIR, true) && canUseExt,
                useExtChatDir = Settings.get(context, Settings.USE_EXTERN_CHAT_DIR, true) && canUseExt;

        String fileStorePrefix = useExtFileDir ? getExportDir() : getPrivateAppDir(context);
        if(Persistency.createDir(fileStorePrefix, context)) {
            Persistency.setFileStorePrefix(fileStorePrefix);
        }

        fileStorePrefix = (useExtChatDir ? getExportDir() : getPrivateAppDir(context)) + "chats/";
        if(Persistency.createDir(fileStorePrefix, context)) {
            Persistency.enableChatPersistency(fileStorePrefix);
        }
    }

}
