package com.renribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Robolectric uses this in place of the app's Application. It does only the host's part of
 * binding: it creates ChatService and hands its binder to the binding that Application asks for.
 * Its radio has an address, as every Android device's has (Robolectric's has none).
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        ChatService service = Robolectric.setupService(ChatService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ChatService.class),
                service.onBind(new Intent(this, ChatService.class)));
        super.onCreate();
    }
}
