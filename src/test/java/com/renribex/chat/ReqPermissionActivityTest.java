/*
 * Tests for the screen that lists requested permissions, and for the way ChatListActivity handles
 * the result of the system permission dialog. The first test passes two permissions under the
 * "Request" extra and checks one row per permission and the Cancel button. The other two let
 * ChatListActivity make its own request on start, read that request back from the shadow activity,
 * and hand onRequestPermissionsResult either a fully granted or a fully denied result. Granting
 * moves the file store under external storage's BlueComm directory; denying switches off both
 * external-directory settings.
 */
package com.renribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.av.comm.proto.Persistency;
import com.renribex.chat.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReqPermissionActivityTest {

    @Test
    public void listsRequestedPermissionsAndCancelFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReqPermissionActivity.class);
        // The screen reads the permissions to show from the "Request" string-array extra.
        intent.putExtra("Request", new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        ActivityController<ReqPermissionActivity> controller = Robolectric.buildActivity(ReqPermissionActivity.class, intent).setup();
        ReqPermissionActivity activity = controller.get();

        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // Each row shows the permission without its "android.permission." prefix, so
        // android.permission.BLUETOOTH appears as BLUETOOTH, with the matching rationale string
        // below it.
        assertEquals("BLUETOOTH", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(activity.getString(R.string.bluetooth_rational), ((TextView) row.findViewById(R.id.text2)).getText().toString());

        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantInTheSystemDialogMovesTheFileStoreOutside() {
        // External storage is reported as mounted for this test only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatListActivity screen = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        // on a first start no rationale is needed, so the screen asked the system dialog itself
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The permissions are granted in the shadow as well, so any later permission check agrees
        // with the result passed below.
        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every entry reads as
        // granted.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/BlueComm/", Persistency.getFileStorePrefix());
    }

    @Test
    public void denialInTheSystemDialogTurnsTheExternalDirsOff() {
        ChatListActivity screen = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        // PERMISSION_DENIED is -1, so every requested permission comes back refused.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The default of true makes a false reading proof that the denial wrote the setting.
        assertFalse(Settings.get(screen, Settings.USE_EXTERN_FILE_DIR, true));
        assertFalse(Settings.get(screen, Settings.USE_EXTERN_CHAT_DIR, true));
    }
}
