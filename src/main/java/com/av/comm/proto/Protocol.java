package com.av.comm.proto;

import com.av.base.event.EventHandler;
import com.av.base.event.EventHandlerImpl;
import com.av.base.event.EventListener;
import com.av.base.event.EventType;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.Connection;
import com.av.comm.ConnectionHandler;
import com.av.comm.NetworkAdapter;
import com.av.comm.types.CommEvent;
import com.av.comm.types.MappedData;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * base class for communication protocol implementations
 *
 * A Protocol maps the data received from the registered connection handlers into ChatItem
 * events and sends ChatItems as MappedData elements over the available connections.
 *
 * The ChatID class given to the constructor is used to create ChatID instances via its
 * static newInstance(String...) method.
 */
public class Protocol
        implements EventHandler<CommEvent, ChatItem>, EventListener<CommEvent, Object> {
    protected String mLogTag;
    private final Class chatIdClass;

    /**
     * constructor
     *
     */
    public <T extends ChatID> Protocol(Class<T> chatIdClass) {
        this.chatIdClass = chatIdClass;
        // The log tag defaults to this base class name; it is protected so subclasses can replace
        // it.
        this.mLogTag = Protocol.class.getName();
    }

    /**
     * this method is used to create a ChatID instance using the configured ChatID class and
     * the given parameters.
     *
     * @param params - parameters
     *
     * @return instance of the configured ChatID class, or null if creation failed
     */
    public ChatID newChatID(String... params) {
        Object instance = null;
        try {
            // getDeclaredMethod only finds a method declared directly on the configured class, not
            // an inherited one, and the parameter list must be exactly String[], which a String...
            // method satisfies.
            Method setup = chatIdClass.getDeclaredMethod("newInstance", String[].class);
            // The array is wrapped in Object[] so invoke passes it as the single String[] argument
            // instead of spreading its elements into separate arguments. The receiver is ignored
            // for a static method.
            instance = setup.invoke(this, new Object[] { params } );
        } catch (Exception e) {
            System.err.println(e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        }

        return (ChatID)instance;
    }

    /**
     * adapter used to read data from and write data to the network
     */
    private NetworkAdapter adapter;

    /**
     * Initialize this protocol for use with given network adapter.
     *
     * @param adapter an instance of NetworkAdapter intended to transfer ChatItems
     */
    public void init(NetworkAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * This method is used to access the network adapter instance associated to the Protocol instance.
     *
     * @return associated instance of NetworkAdapter.
     */
    public NetworkAdapter getAdapter() {
        return adapter;
    }

    /**
     * This is a simple event handler taking care of registering and removing listeners
     * and firing all defined events.
     */
    private final EventHandlerImpl<CommEvent, ChatItem> eventHandler = new EventHandlerImpl<>(CommEvent.class);
    private final HashSet<ConnectionHandler> connectionHandlers = new HashSet<>();

    /**
     * This is a helper method to get all currently registered ConnectionHandler instances
     */

    protected HashSet<ConnectionHandler> getConnectionHandler() {
        // operate on a temporary copy to avoid concurrent modification exceptions
        HashSet<ConnectionHandler> connectionHandlers = new HashSet<>(); // copy, to avoid blocking modifications
        // The copy is made under the lock so callers can iterate it without holding the lock;
        // handlers added or removed later are not reflected in the returned set.
        synchronized (this.connectionHandlers) {
            connectionHandlers.addAll(this.connectionHandlers);

            return connectionHandlers;
        }
    }

    /**
     * Listener registered at each connection handler; redirects all its events to process(...).
     */

    private final EventListener processListener = new EventListener() {
        @Override
        public final boolean onEvent(EventType id, Object sender, Object generic, Object invoker, boolean anonymous) {
            return process((CommEvent)id, sender, (MappedData)generic, invoker, anonymous);
        }
    };

    /**
     * queue and thread used to postpone the send of ChatItems
     */

    private final Map<ChatItem, ConnectionHandler> sendQueue = new LinkedHashMap<>();
    /**
     * This is non-null exactly while a thread is draining the queue; the thread clears it itself
     * when the queue runs empty.
     */
    private Thread sendThread = null;
    private final Runnable sendRunnable = new Runnable() {
        @Override
        public final void run() {
            Log.i(mLogTag, "starting thread for queued send requests");

            while (sendThread != null) {
                Map.Entry<ChatItem, ConnectionHandler> send = null;
                synchronized (sendQueue) {
                    if (!sendQueue.isEmpty()) {
                        // The oldest entry is taken first. It is removed under the lock but sent
                        // outside it, so a slow send does not block callers that are queuing more
                        // items.
                        send = sendQueue.entrySet().iterator().next();
                        sendQueue.entrySet().remove(send);
                    } else {
                        // no data available to send, stop this thread; cleared under the lock,
                        // so the next queued send starts a new thread
                        sendThread = null;
                        break;
                    }
                }

                try {
                    if (send.getValue() == null) {
                        Protocol.this.send(send.getKey());
                    } else {
                        Protocol.this.send(send.getValue(), send.getKey());
                    }
                } catch (RuntimeException e) {
                    // the item is lost, the thread goes on with the rest of the queue
                    fireEvent(CommStack.ErrorCommunication, Protocol.this, send.getKey(), e, false);
                }
            }

            Log.i(mLogTag, "terminating thread for queued send requests");
        }
    };

    public boolean send(ChatItem item, boolean wait) {
        return send(null, item, wait);
    }

    public boolean send(ConnectionHandler connectionHandler, ChatItem item, boolean wait) {
        boolean success = true;
        // Sending directly only when the queue is empty means a direct send never overtakes queued
        // items. Holding the lock meanwhile keeps other callers from queuing until the direct send
        // finishes.
        synchronized (sendQueue) {
            // either queue if requested or if queue is not empty ...
            if (!sendQueue.isEmpty() | wait) {
                sendQueue.put(item, connectionHandler);
                // start the send thread if not done yet
                if (sendThread == null) {
                    sendThread = new Thread(sendRunnable, "Send Thread");
                    sendThread.start();
                }
            } else {
                // ... otherwise send immediately
                success = connectionHandler == null ? send(item) : send(connectionHandler, item);
            }

            // For a queued item, true only means it was accepted. A later failure is reported
            // through the ErrorCommunication event.
            return success;
        }
    }

    /**
     * This method sends the given ChatItem using the given network connection handler.
     * Here, synchronization ensures that no data of different ChatItems is mixed.
     * All data elements generated from the ChatItem are dispatched to the given connection handler.
     *
     * @param connectionHandler - instance of ConnectionHandler taking care of a specific network connection
     * @param item - instance of ChatItem
     *
     * @return true if all data elements were successfully sent, otherwise false
     */

    public synchronized boolean send(ConnectionHandler connectionHandler, ChatItem item) {
        // The base getChatItemDataIterator returns null, so a subclass must override it before any
        // ChatItem can be sent.
        Iterator<MappedData> i = getChatItemDataIterator(item);

        boolean success = true;
        // Remaining elements are still sent after a failure. Only one ErrorCommunication event is
        // fired per item, after all elements have been tried.
        while (i.hasNext()) {
            MappedData sending = i.next();
            if (send(connectionHandler, sending)) {
                // Each sent element goes through process(...), so listeners get EventSent with a
                // ChatItem rebuilt from that element and the original item as invoker.
                processListener.onEvent(CommStack.EventSent, this, sending, item, false);
            } else {
                success = false;
            }
        }

        if (!success) {
            fireEvent(CommStack.ErrorCommunication, this, item, null, false);
        }

        return success;
    }

    /**
     * Same as above, but every element goes to all registered connections.
     */
    public synchronized boolean send(ChatItem item) {
        Iterator<MappedData> i = getChatItemDataIterator(item);

        boolean success = true;
        while (i.hasNext()) {
            MappedData sending = i.next();
            if (send(sending)) {
                processListener.onEvent(CommStack.EventSent, this, sending, item, false);
            } else {
                success = false;
            }
        }

        if (!success) {
            fireEvent(CommStack.ErrorCommunication, this, item, null, false);
        }

        return success;
    }

    /**
     * Only IOException is turned into false; any other exception propagates to the caller.
     */
    protected boolean send(ConnectionHandler connectionHandler, MappedData mappedData) {
        boolean success = true;
        try {
            connectionHandler.send(mappedData);
        } catch (IOException e) {
            Log.e(mLogTag, "unable to send ChatItem to " + connectionHandler.getConnection().getRemoteDevice(), e);
            success = false;
        }

        return success;
    }

    /**
     * this is a basic implementation of the data sending to be used if no network connection
     * specific sending is desired. Here, the data item is sent using all available network connections.
     *
     * @param mappedData - instance of MappedData that is to be sent using all available network connections
     * @return true if mappedData was sent successfully using all available network connections.
     */

    protected boolean send(MappedData mappedData) {
        // |= keeps going after a failure so every connection still gets the data. With no
        // connections nothing is sent and true is returned.
        boolean failure = false;
        Iterator<ConnectionHandler> i = getConnectionHandler().iterator();

        while (i.hasNext()) {
            failure |= !send(i.next(), mappedData);
        }

        return !failure;
    }

    /**
     * this method creates all MappedData elements to be sent based on the given ChatItem.
     * This base implementation returns null; protocol versions provide the actual implementation.
     *
     * @param item - ChatItem instance containing all data to be sent
     *
     * @return iterator used to step through all MappedData instances (i.e. data packages) to be sent
     */

    public Iterator<MappedData> getChatItemDataIterator(final ChatItem item) {
        return null;
    }

    /**
     * this method is used to receive all data coming from any registered connection handler
     *
     * @param eventDataQueued the event identifier (event type)
     * @param source the instance sending or causing the event
     * @param mappedData the data associated to the event
     * @param invoker the instance that called the actual listener and created the event
     * @param anonymous anonymous event flag, passed on to the listeners
     *
     * @return result of firing the event to the registered listeners
     */
    public boolean process(
            final CommEvent eventDataQueued, final Object source, final MappedData mappedData, final Object invoker, boolean anonymous) {
        Log.v(mLogTag, eventDataQueued.toString());

        final ChatID chatID = newChatID(mappedData.getSrcName(), mappedData.getDstName());
        ChatItem chatItem = new ChatItem() {
            // The timestamp is fixed when the event arrives, while data and length are read from
            // mappedData on each call.
            private final long timestamp = System.currentTimeMillis();

            @Override
            public final ChatID getChatID() {
                return chatID;
            }

            @Override
            public final String getData() {
                return mappedData.getDataAsString();
            }

            @Override
            public final long getDataLength() {
                return mappedData.getDataLength();
            }

            @Override
            public final boolean append(ChatItem more) {
                return false; // nothing to combine here
            }

            @Override
            public final boolean isSent() {
                // Only EventDataSent marks the item as sent; any other event yields a received
                // item.
                return eventDataQueued == CommStack.EventDataSent;
            }

            @Override
            public final long getTimestamp() {
                return timestamp;
            }

        };

        return fireEvent(eventDataQueued, source, chatItem, invoker, anonymous);
    }

    /**
     * this method is called for each CommEvent coming from the adapter; it creates a
     * ConnectionHandler for each newly opened connection and unregisters it when the
     * connection is closed
     *
     * @param commEvent the event identifier (event type)
     * @param source the instance sending or causing the event
     * @param connection the item associated to the event, changes for each event type
     * @param invoker the instance that called the actual listener and created the event
     * @param anonymous anonymous event flag
     *
     * @return the given anonymous flag
     */

    @Override
    public boolean onEvent(
            final CommEvent commEvent, final Object source, final Object connection, final Object invoker, boolean anonymous) {
        if (commEvent == CommStack.EventConnectionOpened) {
            // connection was just newly created
            if (connection instanceof Connection) {
                Connection c = (Connection)connection;
                // The handler is stored and its listener registered before startTransmissionTask,
                // so no event from the new connection is missed.
                ConnectionHandler ch = new ConnectionHandler(c);

                // process all events leaving any connection handler
                synchronized (connectionHandlers) {
                    connectionHandlers.add(ch);
                }
                ch.addListener(processListener);
                // turn the connection on
                c.startTransmissionTask(ch);
            }
        } else if (commEvent == CommStack.EventConnectionClosed) {
            // connection was closed and could be removed
            if (connection instanceof Connection) {
                Connection c = (Connection)connection;
                // Without a transmission task there is nothing to unregister, so the closed
                // connection is only logged.
                if (c.getTransmissionTask() != null) {
                    synchronized (connectionHandlers) {
                        connectionHandlers.remove(c.getTransmissionTask());
                    }
                    c.getTransmissionTask().removeListener(processListener);
                } else {
                    Log.v(mLogTag, "no connection handler set for connection while trying to remove listeners from closed connection");
                }
            }
        }

        // The flag is returned unchanged.
        return anonymous;
    }

    /**
     * listener registration method - implemented as defined in EventHandler interface
     *
     * @param listener event listener to register for the given event
     * @param events observed events
     *
     * @return true if listener was successfully added/registered
     */
    @Override
    public boolean addListener(EventListener<CommEvent, ChatItem> listener, CommEvent... events) {
        return eventHandler.addListener(listener, events);
    }

    /**
     * listener remove/unregister method - implemented as defined in EventHandler interface
     *
     * @param listener event listener to unregister for the given event
     * @param events observed events for which the listener registration has to be removed
     *
     * @return true if listener was successfully removed/unregistered
     */
    @Override
    public boolean removeListener(EventListener<CommEvent, ChatItem> listener, CommEvent... events) {
        return eventHandler.removeListener(listener, events); }

    /**
     * this method calls all listeners for the given CommEvent
     *
     * @param id CommEvent of event
     * @param sender Object sending the event
     * @param item ChatItem associated to the event
     * @param invoker Object that created the event
     * @param anonymous flag controlling event's behaviour
     *
     * @return result of the event handler's event processing
     */
    protected boolean fireEvent(CommEvent id, Object sender, ChatItem item, Object invoker, boolean anonymous) {
        return eventHandler.fireEvent(id, sender, item, invoker, anonymous);
    }
}
