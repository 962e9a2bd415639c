package com.renribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.av.comm.AbstractConnection;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric uses this in place of the app's Application. It does only the host's part of
 * binding: it creates ChatService and hands its binder to the binding that Application asks for.
 * Robolectric keeps static fields from one test to the next, where Android starts each run in a
 * new process, so the connection registry is emptied first as a new process has it.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        Object registry = ReflectionHelpers.getStaticField(AbstractConnection.class, "registry");
        ((Map<?, ?>) ReflectionHelpers.getField(registry, "connectionsByClass")).clear();
        ((Map<?, ?>) ReflectionHelpers.getField(registry, "listenersByClass")).clear();
        ChatService service = Robolectric.setupService(ChatService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ChatService.class),
                service.onBind(new Intent(this, ChatService.class)));
        super.onCreate();
    }
}
