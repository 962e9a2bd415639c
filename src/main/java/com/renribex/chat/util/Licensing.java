/*
 * Runs a license check as soon as it is constructed and reacts to the outcome on the thread that
 * built the object. The checker reports through LicenseCallback, which only logs and posts a
 * message code (response constant minus one) to the handler. The handler records the response and
 * shows a blocking dialog for a denial or a retry. A denial shuts down the comm stack and finishes
 * the activity, and a retry either runs the check again or does the same. The device id given to
 * the policy is a random UUID kept in a private file.
 */
package com.renribex.chat.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.renribex.chat.Application;
import com.renribex.chat.R;
import com.renribex.lvl.AESObfuscator;
import com.renribex.lvl.LicenseChecker;
import com.renribex.lvl.LicenseCheckerCallback;
import com.renribex.lvl.Policy;
import com.renribex.lvl.ServerManagedPolicy;
import com.av.base.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Licensing {
    // placeholder salt for the license response obfuscator
    private static final byte[] obfuscationKey = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0
    };

    /**
     * Created without an explicit Looper, so it is bound to the thread running the constructor,
     * and the dialogs are shown there.
     */
    private Handler handler;
    private LicenseChecker checker;
    /**
     * Set only by the handler, to one of the LicenseResponse constants; stays 0 until the first
     * outcome arrives.
     */
    private int lastResponse;
    private LicenseCheckerCallback callback;
    Activity activity;

    public Licensing(Activity activity) {
        this.activity = activity;

        handler = new Handler(new Handler.Callback() {
            public final boolean handleMessage(Message msg) {
                // Message codes are the LicenseResponse constants minus one, so ALLOW arrives as
                // 0, RETRY as 1 and DONT_ALLOW as 2; callback and handler must use the same
                // offset.
                if(msg.what == LicenseResponse.ALLOW - 1) {
                    lastResponse = LicenseResponse.ALLOW;

                } else if(msg.what == LicenseResponse.DONT_ALLOW - 1) {
                    lastResponse = LicenseResponse.DONT_ALLOW;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.license_check_failed);
                    // Not cancelable, so the user cannot dismiss the denial without closing the
                    // app.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            ((Application) activity.getApplication()).getCommStack().shutdown(0);
                            activity.finish();
                        }
                    });
                    builder.create().show();

                } else if(msg.what == LicenseResponse.RETRY - 1) {
                    lastResponse = LicenseResponse.RETRY;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.retry_licensing);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            // Yes starts another asynchronous check; its result arrives as a new
                            // message and may show this dialog again.
                            checkLicense();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            ((Application)activity.getApplication()).getCommStack().shutdown(0);
                            activity.finish();
                        }
                    });
                    builder.create().show();
                }

                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });

        callback = new LicenseCallback();
        checker = new LicenseChecker(this.activity,
                new ServerManagedPolicy(this.activity, new AESObfuscator(obfuscationKey, this.activity.getPackageName(), DeviceIdentifier.getDeviceId(this.activity.getApplicationContext()))),
                "BASE64_PUBLIC_KEY_PLACEHOLDER");

        // The check starts as soon as the object exists, so the handler and callback must be
        // assigned before this call.
        checkLicense();
    }

    final void checkLicense() {
        checker.checkAccess(callback);
    }

    public void onDestroy() {
        if(checker != null)
            checker.onDestroy();
    }

    static final class LicenseResponse {
        public static final int ALLOW = 1;
        public static final int RETRY = 2;
        public static final int DONT_ALLOW = 3;

        private static final int[] codes = {ALLOW, RETRY, DONT_ALLOW};

        protected LicenseResponse() {
        }
    }

    final class LicenseCallback implements LicenseCheckerCallback {
        public final void allow(int reason) {
            try {

                // Returning early still reaches the finally block, so the ALLOW message is posted
                // even while the activity is finishing.
                if(activity.isFinishing())
                    return;

                String  msg = "License check: allow(ed): " + reason;

                Log.e("~~BlueCommApp", msg);

            } finally {
                Message.obtain(handler, LicenseResponse.ALLOW - 1).sendToTarget();
            }
        }

        public final void dontAllow(int reason) {
            activity.getApplication();
            // Only the policy's RETRY reason leads to the retry dialog; every other reason is
            // treated as a denial.
            if(reason == Policy.RETRY) {
                String msg = "License check: don't allow -> RETRY";
                Log.e("~~BlueCommApp", msg);
                Message.obtain(handler, LicenseResponse.RETRY - 1).sendToTarget();
            } else {
                String msg = "License check: don't allow -> " + reason;
                Log.e("~~BlueCommApp", msg);
                Message.obtain(handler, LicenseResponse.DONT_ALLOW - 1).sendToTarget();
            }
        }

        /**
         * Only logs: no message is posted, so no dialog appears and lastResponse keeps its earlier
         * value. Codes other than 3, 4 and 5 are logged as unknown.
         */
        public final void applicationError(int errorCode) {
            String errorMessage;
            switch(errorCode) {
                case 3:
                    errorMessage = "not market managed";
                    break;
                case 4:
                    errorMessage = "server failure";
                    break;
                case 5:
                    errorMessage = "error over quota";
                    break;
                default:
                    errorMessage = "unknown";

            }

            String msg = "application error (" + errorCode + "): " + errorMessage;
            Log.e("~~BlueCommApp", msg);
        }
    }

    static final class DeviceIdentifier {
        /**
         * Synchronized so concurrent first calls cannot both create the file. On the first call a
         * random UUID is written to a private file if it is not there yet, and then the file is
         * read back. This keeps the id the same across restarts, and later calls return the cached
         * string. Any I/O failure is rethrown unchecked.
         */
        public static synchronized String getDeviceId(Context context) {
            if(cachedId == null) {

                File file = new File(context.getFilesDir(), "BLUECOMMID");
                FileOutputStream fost = null;

                try {
                    if(!file.exists()) {
                        try {
                            fost = new FileOutputStream(file);
                            fost.write(UUID.randomUUID().toString().getBytes());
                        } finally {
                            if(fost != null)
                                fost.close();
                        }
                    }

                    cachedId = readFile(file);
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }

            return cachedId;
        }

        private static String readFile(File file) throws IOException{
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                // The whole file is read at once into a buffer sized from its length.
                byte[] contents = new byte[(int) raf.length()];
                raf.readFully(contents);
                return new String(contents);
            } finally {
                if(raf != null) {
                    raf.close();
                }
            }
        }

        private static String cachedId = null;
    }
}
