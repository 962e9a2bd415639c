package com.renribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.av.comm.AbstractConnection;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric uses this in place of the app's Application. It does only the host's part of
 * binding: it hands ChatService's binder to the binding that Application asks for, and creates
 * the service after the Application's onCreate, as Android does. Its radio has an address, as
 * every Android device's has (Robolectric's has none). Robolectric keeps static fields from one
 * test to the next, where Android starts each run in a new process, so the connection registry
 * is emptied first as a new process has it.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        Object registry = ReflectionHelpers.getStaticField(AbstractConnection.class, "registry");
        ((Map<?, ?>) ReflectionHelpers.getField(registry, "connectionsByClass")).clear();
        ((Map<?, ?>) ReflectionHelpers.getField(registry, "listenersByClass")).clear();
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
