package com.renribex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric uses this in place of the app's Application. It does only the host's part of
 * binding: it hands ChatService's binder to the binding that Application asks for, and creates
 * the service after the Application's onCreate, as Android does.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ChatService.class),
                service.get().onBind(new Intent(this, ChatService.class)));
        super.onCreate();
        service.create();
    }
}
