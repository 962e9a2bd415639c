package com.renribex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherScreenGetsTheServiceStack() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getCommStack());
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getCommStack().getNetworkAdapter().getName(), activity.getTitle().toString());
    }
}
