package com.renribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric uses this in place of the app's Application. It does only the host's part of
 * binding: it hands ChatService's binder to the binding that Application asks for, and creates
 * the service after the Application's onCreate, as Android does. Its radio has an address, as
 * every Android device's has (Robolectric's has none).
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        if (radio != null)
            shadowOf(radio).setAddress("02:00:00:00:00:00");
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ChatService.class),
                service.get().onBind(new Intent(this, ChatService.class)));
        super.onCreate();
        service.create();
    }
}
