/*
 * Checks that BTCommStack turns each comm event it receives into the matching AppLink callback on
 * its context, and keeps lists of the users and devices those events report. Each test gets a new
 * App and stack from setUp. A test sends one event at a time through fire, which clears App's
 * record, calls the stack's onEvent and returns what the stack passed on. An event the stack
 * doesn't pass on leaves an empty list.
 */
package com.renribex.chat.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.av.comm.CommStack;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.TextItem;
import com.av.comm.types.CommEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BTCommStack's mapping of the comm library's events, by their ids, onto the app's AppLink events.
 */
@RunWith(RobolectricTestRunner.class)
public class BTCommStackTest {

    /** The app side: a context that records what reaches it as an AppLink. */
    static class App extends ContextWrapper implements AppLink {
        /**
         * Event and data are stored one after the other, two entries per callback, so four entries
         * mean two callbacks; null data is kept as an entry.
         */
        final List<Object> events = new ArrayList<>();

        App() {
            // Calls the stack makes on this as a Context go to the Robolectric application.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onEvent(Event event, Object data) {
            events.add(event);
            events.add(data);
        }
    }

    private App app;
    private BTCommStack stack;

    @Before
    public void setUp() {
        app = new App();
        // Built again before each test, so users and devices listed in one test don't carry into
        // the next.
        stack = new BTCommStack(app, null, new ChatProtocol(ChatID.class, 8196));
    }

    /**
     * The record is cleared first so the result holds only what this one event caused. The test
     * itself is passed as the event's source, with false as the last flag. The live list is
     * returned, so it must be compared before the next fire.
     */
    private List<Object> fire(CommEvent event, Object dst, Object data) {
        app.events.clear();
        stack.onEvent(event, this, dst, data, false);
        return app.events;
    }

    @Test
    public void commEventsReachTheAppAsAppLinkEvents() {
        TextItem text = new TextItem(ChatID.newInstance("peer\u001fAA:BB:CC:DD:EE:01", "me\u001f00:11:22:33:44:55"), "hi", false);
        // An event with no data of its own is passed on with null data.
        assertEquals(Arrays.asList(AppLink.Event.ServerStateChanged, null), fire(CommStack.EventServerActivated, null, null));
        assertEquals(Arrays.asList(AppLink.Event.DataReceived, text), fire(ChatProtocol.EventTextReceived, text, null));
        assertEquals(Arrays.asList(AppLink.Event.DataSent, text), fire(ChatProtocol.EventTextSent, text, null));
        // A finished file is announced as DataReceived, while EventFileReceived, on the next line,
        // produces no callback at all.
        assertEquals(Arrays.asList(AppLink.Event.DataReceived, null), fire(ChatProtocol.EventFileComplete, null, null));
        assertTrue(fire(ChatProtocol.EventFileReceived, null, null).isEmpty());
        assertEquals(Arrays.asList(AppLink.Event.AdapterNameChanged, "radio"), fire(BluetoothAdapter.EventAdapterNameChanged, "radio", null));
        // Only the change is announced: the data is null although the new and old scan modes are
        // both given.
        assertEquals(Arrays.asList(AppLink.Event.AdapterScanModeChanged, null),
                fire(BluetoothAdapter.EventAdapterScanModeChanged, BluetoothAdapter.ScanMode.NONE, BluetoothAdapter.ScanMode.CONNECTABLE));
        // Discovery start and finish share one AppLink event and are told apart by the true or
        // false data.
        assertEquals(Arrays.asList(AppLink.Event.DiscoveryStateChanged, true), fire(BluetoothAdapter.EventAdapterDiscoveryStarted, null, null));
        assertEquals(Arrays.asList(AppLink.Event.DiscoveryStateChanged, false), fire(BluetoothAdapter.EventAdapterDiscoveryFinished, null, null));
        // an adapter turned off reports DeviceListChanged with no device (the list keeps its rows),
        // then its state is passed on
        assertEquals(Arrays.asList(AppLink.Event.DeviceListChanged, null, AppLink.Event.AdapterStateChanged, BluetoothAdapter.State.OFF),
                fire(BluetoothAdapter.EventAdapterStateChanged, BluetoothAdapter.State.OFF, BluetoothAdapter.State.ON));
    }

    @Test
    public void reportedUsersAndDevicesAreListed() {
        ChatID peer = ChatID.newInstance("peer\u001fAA:BB:CC:DD:EE:01", "me\u001f00:11:22:33:44:55");
        // Here the user arrives in the data argument, not in dst, and is passed on as the AppLink
        // data.
        assertEquals(Arrays.asList(AppLink.Event.UserListChanged, peer), fire(ChatProtocol.EventUserListChanged, null, peer));
        // the group entry is always among the users
        assertTrue(((ChatProtocol) stack.getProtocol()).getDataModel().containsUser(ChatID.newInstance("*", "*")));

        // Named in full because BluetoothAdapter, unqualified, is the class in this file's own
        // package, not Android's.
        android.bluetooth.BluetoothAdapter radio = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice found = new BluetoothDevice(null, radio.getRemoteDevice("AA:BB:CC:DD:EE:01"));
        // A first sighting is announced with the device as the data.
        assertEquals(Arrays.asList(AppLink.Event.DeviceListChanged, found), fire(BluetoothDevice.EventDeviceFound, found, null));
        // found again, under another wrapper: neither listed twice nor announced
        assertTrue(fire(BluetoothDevice.EventDeviceFound, new BluetoothDevice(null, radio.getRemoteDevice("AA:BB:CC:DD:EE:01")), null).isEmpty());
        // a renamed device travels in data and is listed too
        BluetoothDevice renamed = new BluetoothDevice(null, radio.getRemoteDevice("AA:BB:CC:DD:EE:02"));
        // For a name change the new name comes as dst and the device as data, and the announcement
        // carries the device.
        assertEquals(Arrays.asList(AppLink.Event.DeviceListChanged, renamed), fire(BluetoothDevice.EventDeviceNameChanged, "new name", renamed));
        // Devices are listed once each, in the order first seen; the second sighting of the ...:01
        // address added nothing.
        assertEquals(Arrays.asList(found, renamed), stack.getDevices());
    }
}
