package com.renribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android would, with Robolectric as the host (TestApplication binds the
 * chat service), launches the launcher screen and prints what it shows. Run it with
 * {@code mvn -B -q test -Dtest=AppHost}; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        shadowOf(Looper.getMainLooper()).idle();
        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("screen: " + screen.getClass().getSimpleName() + ", title: " + screen.getTitle());
        ListView devices = screen.findViewById(R.id.deviceListView);
        int rows = devices.getAdapter() == null ? 0 : devices.getAdapter().getCount();
        for (int i = 0; i < rows; i++) {
            android.view.View row = devices.getAdapter().getView(i, null, devices);
            System.out.println("device: " + ((TextView) row.findViewById(R.id.text1)).getText()
                    + " " + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        System.out.println(rows + " device rows");
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            System.out.println("menu: " + menu.getItem(i).getTitle());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
