package com.renribex.chat.comm;

/**
 * Interface linking the communication stack to the application.
 */
public interface AppLink {

    /**
     * Event to notify that some part of the connecting app has changed.
     */
    public enum Event {
        /**
         * The data argument depends on the event; BTCommStack passes a device, connection, chat
         * item, adapter state, Boolean, user id or null.
         */
        ServiceAvailable,
        ServiceUnavailable,
        DeviceListChanged,
        UserListChanged,
        AdapterStateChanged,
        AdapterScanModeChanged,
        AdapterNameChanged,
        ServerStateChanged,
        DiscoveryStateChanged,
        ConnectionOpened,
        ConnectionClosed,
        DataSent,
        DataReceived,
        ChatLoaded
    }

    /**
     * Method to notify about changes or events triggered by the communication stack.
     * @param event the event type, defining the action to be taken.
     * @param data associated data to the given event, if any.
     */
    public void onEvent(Event event, Object data);
}
