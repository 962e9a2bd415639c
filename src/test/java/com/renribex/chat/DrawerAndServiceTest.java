/*
 * Robolectric tests that follow the navigation drawer to each screen, read the About screen's
 * licence text, and check what the run-as-service setting does to the chat service binding and the
 * comm stack. Each test builds its activities through Robolectric controllers and idles the main
 * looper, so that posted work has run before the assertions. The drawer test pairs each menu id
 * with the screen it must start, and then builds that screen from the intent it started. The
 * service tests read the ShadowApplication's lists of bound and unbound connections and the comm
 * stack of both the Application and a screen, before and after the setting changes.
 */
package com.renribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renribex.about.AboutActivity;
import com.renribex.chat.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndServiceTest {

    @Test
    public void drawerDestinationsStartTheirScreens() {
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        NavigationView drawer = devices.findViewById(R.id.nav_view);
        // The two arrays pair by index: item i must start screens[i]. A new drawer entry needs
        // both arrays extended, in the same order.
        int[] items = {R.id.nav_devices, R.id.nav_chats, R.id.nav_users, R.id.nav_manage, R.id.nav_about};
        Class<?>[] screens = {DeviceListActivity.class, ChatListActivity.class, UserListActivity.class,
                CustomPreferenceActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Clearing first makes getNextStartedActivity return the intent from this click, not
            // one queued by an earlier iteration or by the list screen's own setup.
            shadowOf(devices).clearNextStartedActivities();
            // performIdentifierAction returns true only when some listener handled the item.
            assertTrue(drawer.getMenu().performIdentifierAction(items[i], 0));
            Intent started = shadowOf(devices).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The dialog from the previous iteration is remembered, so the check below needs a
            // newly shown dialog and a leftover one cannot pass it.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            // The screen is built with the intent the drawer started, so it receives the same
            // extras a real launch would give it.
            android.app.Activity screen = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup().get();
            // The dialog is shown from posted work, so the looper must run before it can be found.
            shadowOf(Looper.getMainLooper()).idle();
            // each drawer screen runs the licence check, whose refusal stands in front of it
            if (screen instanceof DrawerBaseActivity) {
                assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    @Test
    public void aboutShowsTheApacheLicenseText() {
        // The first group's second child is expected to hold the licence text; passing text as the
        // assertion message puts the actual text in a failure report.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ExpandableListView list = about.findViewById(com.renribex.about.R.id.elvAboutList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getChildrenCount(0));
        View child = adapter.getChildView(0, 1, true, null, list);
        String text = ((TextView) child.findViewById(com.renribex.about.R.id.tvAboutChild)).getText().toString();
        assertTrue(text, text.startsWith("Licensed under the Apache License, Version 2.0"));
    }

    @Test
    public void runAsServiceOffUnbindsAndOnBindsTheChatService() {
        // The cast to the app's own Application class gives access to its serviceConnection, which
        // the binding checks look up.
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Startup work posted by the Application runs here, so its first bind has been recorded
        // before the test reads the shadow's lists.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication host = shadowOf(app);
        CustomPreferenceActivity settings = Robolectric.buildActivity(CustomPreferenceActivity.class).setup().get();
        ExpandableListView list = settings.findViewById(R.id.elvPreferences);
        // Group 0, child 2 is taken to be the run-as-service row; checking its label next makes a
        // reordered list fail here instead of at the click.
        View row = list.getExpandableListAdapter().getChildView(0, 2, false, null, list);
        assertEquals(settings.getString(R.string.pref_run_as_service), ((TextView) row.findViewById(R.id.lblPrefItem)).getText());
        Switch runAsService = row.findViewById(R.id.switch1);
        // time passes before the user switches; what is held only weakly is gone by then
        System.gc();

        // The first click turns the switch off. The default of true passed to Settings.get means
        // that reading false proves the value was written.
        runAsService.performClick();
        assertFalse(Settings.get(app, Settings.RUN_AS_SERVICE, true));
        assertTrue(host.getUnboundServiceConnections().contains(app.serviceConnection));
        assertFalse(host.getBoundServiceConnections().contains(app.serviceConnection));

        // The second click turns it back on, and the same connection must then be bound again.
        runAsService.performClick();
        assertTrue(host.getBoundServiceConnections().contains(app.serviceConnection));
    }

    @Test
    public void runAsServiceOffTellsTheScreensTheServiceIsGone() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        ChatListActivity screen = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        assertNotNull(screen.getCommStack());

        // The setting is written directly, without the UI, and no looper idle follows, so both the
        // Application and the already open screen must drop the stack at once.
        Settings.set(app, Settings.RUN_AS_SERVICE, false);
        assertNull(app.getCommStack());
        assertNull(screen.getCommStack());
    }
}
