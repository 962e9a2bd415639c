package com.renribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReqPermissionActivityTest {

    @Test
    public void listsRequestedPermissionsAndCancelFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReqPermissionActivity.class);
        intent.putExtra("Request", new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        ActivityController<ReqPermissionActivity> controller = Robolectric.buildActivity(ReqPermissionActivity.class, intent).setup();
        ReqPermissionActivity activity = controller.get();

        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("BLUETOOTH", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(activity.getString(R.string.bluetooth_rational), ((TextView) row.findViewById(R.id.text2)).getText().toString());

        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
