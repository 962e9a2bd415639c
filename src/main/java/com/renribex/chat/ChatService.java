package com.renribex.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.renribex.chat.comm.BTCommStack;
import com.renribex.chat.comm.BluetoothAdapter;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.x.NoAdapterException;

/**
 * Bound service that owns the app's Bluetooth comm stack and keeps it alive while bound. The
 * Application binds it and hands the stack to the screens.
 */
public class ChatService extends Service {

    /**
     * Binder handed to the Application, which reaches the service through it.
     */
    public class LocalBinder extends Binder {
        public ChatService getService() {
            return ChatService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BTCommStack commStack;

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothAdapter adapter;
        try {
            adapter = new BluetoothAdapter(getApplicationContext());
        } catch (NoAdapterException e) {
            // the screens report a stack without adapter (no_bluetooth_adapter)
            adapter = null;
        }
        // the Application is the AppLink that BTCommStack sends its events to
        commStack = new BTCommStack(getApplication(), adapter, new ChatProtocol(ChatID.class, 8196));
        commStack.init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        commStack.shutdown(0);
        super.onDestroy();
    }

    public BTCommStack getCommStack() {
        return commStack;
    }
}
