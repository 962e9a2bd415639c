package com.renribex.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.renribex.chat.comm.AppLink;
import com.renribex.chat.comm.BTCommStack;
import com.renribex.chat.comm.BluetoothAdapter;
import com.renribex.chat.util.Licensing;
import com.renribex.chat.util.NotificationHandler;
import com.renribex.chat.util.Settings;
import com.av.base.log.Log;
import com.av.comm.Connection;
import com.av.comm.NetworkAdapter;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.ChatStringHelper;
import com.av.comm.types.CommState;

import java.util.HashSet;

/**
 * Main driver for the Comm Chat App library, will manage the various activities
 * and their cycle.  This will make an AppLink implementation to send events to
 * any activities that implement the AppLink interface...
 */
public class Application extends android.app.Application implements AppLink {

    public static final String gLOGTAG = "~~BlueCommApp";

    /**
     * System callback handler used to send app level events to the main
     * thread.
     */
    private Handler handler;
    /**
     * This is the thread running when the main driver for the app is started:
     * used to determine if events are dispatched immediately or should
     * be redirected to the proper thread.
     */
    private long mainThreadId;

    /**
     * Handler for creating and showing notifications to the user, these
     * usually indicate some activity exists that needs their attention
     */
    private NotificationHandler notificationHandler;
    /**
     * Pointer to the service used to validate the billing process
     */
    private Licensing licensing;
    /**
     * Currently running activity that is checking licensing
     */
    private Activity licenseActivity;
    /**
     * The currently created Activities of the app.
     * This will grow when an activity is created and shrink when it is destroyed.
     */
    private HashSet<AppCompatActivity> activities = new HashSet<>();
    /**
     * The current bluetooth chat service that is being used to keep the
     * app state up and communication connections active.
     */
    private ChatService chatService;
    /**
     * Shared preferences of the app, watched for the run-as-service setting.
     */
    private SharedPreferences prefs;
    /**
     * The run-as-service listener; SharedPreferences holds its listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * onCreate runs on the main thread, so the thread id captured here is the one onEvent compares
     * against to decide whether to post through handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //create and retrieve notification handler for use across the app:
        notificationHandler = new NotificationHandler(this);
        //we need access to the current thread ID for the main thread
        mainThreadId = Thread.currentThread().getId();
        // This is a handler that lives on the UI thread and is used to move events sent
        // from other threads onto the UI thread.
        handler = new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                //grab the event type out of the ordinal
                Event event = Event.values()[msg.what];
                // msg.what carries the Event ordinal set in onEvent, and msg.obj carries the data,
                // so the posted call reaches dispatchEvent unchanged.
                dispatchEvent(event, msg.obj);
            }
        };

        //create our preferences objects that enable the user to change user settings
        prefs = Settings.getPrefs(getApplicationContext());

        //register listener for settings changes
        prefs.registerOnSharedPreferenceChangeListener(
                prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    /**
                     * @see SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(SharedPreferences, String)
                     */
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        //for now just need to handle one value
                        if (key.equals("runAsService")) {
                            // A missing key counts as true, so the service runs unless the setting
                            // is explicitly off.
                            boolean bStop = !sharedPreferences.getBoolean(key, true);
                            // Unbinds only while bound, so turning the setting off twice does not
                            // call unbindService twice.
                            if (bStop && serviceBound) {
                                //the service is bound and was disabled...
                                unbindService(serviceConnection);
                                // Unbinding calls no disconnect callback, so the screens are told
                                // here and drop the stack.
                                serviceConnection.onServiceDisconnected(null);
                                // Cleared so that re-enabling the setting binds again.
                                serviceBound = false;
                                Log.i(gLOGTAG, "Bluetooth chat service unbound");
                            } else if (!bStop) {
                                //the service is being enabled.
                                bindChatService();
                            }
                            //nothing to do in this case
                        }
                    }
        });

        //finally, bind the chat service...
        bindChatService();
    }

    /**
     * Return a true/false indicator as to whether the given Activity class is currently running.
     * Note that this would not catch a started but not running activity!
     * @param clazz The class of the activity to check if it is running
     * @return TRUE if the given class has a running instance, FALSE otherwise.
     */
    public boolean isActivityRunning(Class clazz) {
        //if no class was provided, then let's figure if the app is still in the foreground
        if (clazz == null) {
            //search each of the currently active activities
            for (Activity activity : activities) {
                //now, need to see if it is in foreground.
                if (activity instanceof DrawerBaseActivity)
                    if (((DrawerBaseActivity) activity).isInForeground())
                        return true;
            }
            //no activity is in the foreground
            return false;
        }
        //one was provided, to an explicit search on that class
        //search each of the currently active activities
        for (Activity activity : activities) {
            //first check that classes are equivalent
            if (activity instanceof DrawerBaseActivity)
                if (activity.getClass().equals(clazz))
                    if (((DrawerBaseActivity) activity).isInForeground())
                        return true;
        }
        //no matching activity is in the foreground
        return false;
    }

    /**
     * @see AppLink#onEvent(Event, Object)
     */
    @Override
    public void onEvent(Event event, Object data) {
        //before broadcasting, let's make sure we have the proper threading model
        if (Thread.currentThread().getId() == mainThreadId)
            dispatchEvent(event, data);
        else
            //not in main thread, so we're calling from a thread and need the main
            handler.obtainMessage(event.ordinal(), data).sendToTarget();
    }

    /**
     * Runs on the main thread, since onEvent posts calls from other threads. Event-specific side
     * effects run first, then the event goes to every tracked activity that implements AppLink.
     */
    private void dispatchEvent(Event event, Object data) {
        //first handle the specific event below
        switch(event) {
            //handle creating a notification when needed
            case ConnectionOpened:
                //before notification, check to see if we are actively chatting...
                if (!isActivityRunning(ChatActivity.class)) {
                    //Before notifying the user let's determine whether or not the app
                    //is in use or not, if so just launch the new activity
                    if (isActivityRunning(DeviceListActivity.class) || isActivityRunning(UserListActivity.class)) {
                        //in this case, we need to launch the chat activity...
                        Intent nIntent = new Intent(this, ChatActivity.class);
                        // Starting an activity from the Application context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // With a device or user list screen in the foreground the chat screen
                        // opens directly; otherwise, with no chat screen showing, the user gets a
                        // notification instead.
                        startActivity(nIntent);
                    }
                    else {
                        // For ConnectionOpened, data must be a Connection; another type throws
                        // ClassCastException here and at the registered check.
                        String peerName = ((Connection)data).getRemoteDevice().getName();
                        getNotificationHandler().showNotification(android.R.drawable.sym_action_chat,
                                ChatActivity.class, getString(R.string.new_connection), peerName);
                    }
                }
                //unregistered connections are not broadcast to the activities
                if (!((Connection)data).isRegistered()) {
                    // Returning skips the broadcast loop below: activities never receive
                    // ConnectionOpened for an unregistered connection, though the notification or
                    // chat launch above still happens.
                    return;
                }
                break;
            case DataReceived:
                //before notification, check to see if we are actively chatting...
                if (data != null && !isActivityRunning(ChatActivity.class) &&
                        !isActivityRunning(DeviceListActivity.class) &&
                        !isActivityRunning(UserListActivity.class)) {
                    // For DataReceived, data is a ChatItem, or null when a file transfer completes,
                    // which gets no notification. A notification is shown only when none of the
                    // three screens is in the foreground; isActivityRunning counts only
                    // DrawerBaseActivity instances.
                    ChatItem chat = (ChatItem) data;

                    //from the ChatId we need to retrieve the name of the remote peer
                    String deviceName = ChatStringHelper.getPeerName(chat.getChatID().getRemote());
                    // Example: peer name "phone" and data "hi" give "phone: hi".
                    String notMsg = deviceName + ": " + chat.getData();
                    //finally have message to display
                    getNotificationHandler().showNotification(android.R.drawable.sym_action_chat,
                            ChatListActivity.class, getString(R.string.message_received), notMsg);
                }
                break;
            default:
                break;
        }
        //then broadcast to all the declared activities that are AppLinks
        for (Activity activity : activities) {
            // Activities that are not AppLinks are still tracked for foreground checks but receive
            // no events.
            if (activity instanceof  AppLink)
                ((AppLink)activity).onEvent(event, data);
        }
    }

    /**
     * Retrieve the current notification handler for use by this
     * application.  Used by service and UI components alike...
     * @return The NotificationHandler for the application.
     */
    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    /**
     * Retrieve the current activity's communication stack, this is
     * what the activity uses to interface with services...
     * @return The current comm stack (if any) or null if no service is running.
     */
    public BTCommStack getCommStack() {
        // Null before onServiceConnected has run and after onServiceDisconnected; callers must
        // check before use.
        return (chatService != null) ? chatService.getCommStack() : null;
    }

    /**
     * Retrieve a true/false response as to whether the host Bluetooth
     * Adapter is currently enabled or not.
     * @return TRUE if the adapter is enabled, FALSE if it is not.
     */
    public boolean isBluetoothEnabled() {
        // False while no service is connected, or when the device has no adapter.
        return getCommStack() != null && getCommStack().getNetworkAdapter() != null &&
                getCommStack().getNetworkAdapter().isStatus(CommState.StateAdapterEnabled);
    }

    /**
     * Enable the underlying Bluetooth Adapter to be active so that
     * the chat service can function.
     * @return TRUE if the action was performed successfully, FALSE otherwise.
     */
    public boolean enableBluetooth() {
        return getCommStack() != null && getCommStack().getNetworkAdapter() != null &&
                getCommStack().getNetworkAdapter().performAction(BluetoothAdapter.ActionEnableAdapter, null);
    }

    /**
     * Callback that indicates that a top level activity has been created, this is
     * called by all app activities that have this application driver registered.
     * If this is the first activity being started, the Bluetooth adapter is
     * enabled if needed.
     * @param activity The activity that was started.
     */
    public void onActivityCreated(AppCompatActivity activity) {
        //if this is the first activity to be created (or if the app is starting) we should set initial state
        if (activities.isEmpty()) {
            // Only the first activity to be created turns Bluetooth on; later ones skip the check.
            // enableBluetooth does nothing while no service is connected.
            if (!isBluetoothEnabled()) {
                Log.i(gLOGTAG, "enabling bluetooth");
                enableBluetooth();
            } else
                Log.i(gLOGTAG, "bluetooth still enabled");
        }

        //now add the activity to the mainstream
        activities.add(activity);

        //If the activity creating is an AppLink, send current comm stack to the activity
        if (activity instanceof AppLink && chatService != null) {
            // If the service connected before this activity existed, the activity missed that
            // broadcast, so it receives ServiceAvailable directly here.
            ((AppLink)activity).onEvent(Event.ServiceAvailable, getCommStack());
        }
    }

    /**
     * Similar to onCreate, except this is fired 'last' for an activity, and will
     * indicate to this driver that the activity has been closed and it should
     * remove it from the list of 'active' components.
     * @param activity The activity that was destroyed, removing from our list of 'known' activities.
     */
    public void onActivityDestroyed(AppCompatActivity activity) {
        // The set keeps every created activity referenced until it reports destruction; removing
        // one that was never added has no effect.
        activities.remove(activity);
        // Nothing happens when the last activity closes; Bluetooth and the service binding are
        // left as they are.
        if (activities.isEmpty()) {
            //nothing is done yet when the last activity has closed
        }
    }

    /**
     * Retrieve the resource Id to use for the Bluetooth Connection ActionBar Item status
     * icon, which will indicate the current state of the server and connections.
     * @return The Resource Id for any icon that needs to be set for the current server and connection state.
     */
    public int getCurrentBluetoothConnectionStatusItem() {
        //if service isn't started then show only BT icon
        int icon = R.drawable.bt_32_off;

        // Without a service, or while the adapter is disabled, the icon stays bt_32_off.
        if (chatService != null) {
            NetworkAdapter adapter = chatService.getCommStack().getNetworkAdapter();

            if (adapter != null) {
                // The connection count picks the icon only while the server is active; icons exist
                // for 0 to 6 open connections.
                int connCount = adapter.getConnections().size();

                //the off icon stays unless the BT adapter is enabled
                if (adapter.isStatus(BluetoothAdapter.StateAdapterEnabled)) {
                    //adapter is enabled, the icon shows the visibility, the status of
                    //the Server and, while the Server runs, the number of connections open
                    if (chatService.getCommStack().getServer().isActive()) {
                        //server is active, determine if adapter is also visible or not...
                        if (adapter.isStatus(BluetoothAdapter.StateAdapterVisible)) {
                            //now based on connection count...
                            switch(connCount) {
                                case 0: icon = R.drawable.bt_32_visible_server_on_0; break;
                                case 1: icon = R.drawable.bt_32_visible_server_on_1; break;
                                case 2: icon = R.drawable.bt_32_visible_server_on_2; break;
                                case 3: icon = R.drawable.bt_32_visible_server_on_3; break;
                                case 4: icon = R.drawable.bt_32_visible_server_on_4; break;
                                case 5: icon = R.drawable.bt_32_visible_server_on_5; break;
                                case 6: icon = R.drawable.bt_32_visible_server_on_6; break;
                            }
                        }
                        else {
                            switch(connCount) {
                                case 0: icon = R.drawable.bt_32_invisible_server_on_0; break;
                                case 1: icon = R.drawable.bt_32_invisible_server_on_1; break;
                                case 2: icon = R.drawable.bt_32_invisible_server_on_2; break;
                                case 3: icon = R.drawable.bt_32_invisible_server_on_3; break;
                                case 4: icon = R.drawable.bt_32_invisible_server_on_4; break;
                                case 5: icon = R.drawable.bt_32_invisible_server_on_5; break;
                                case 6: icon = R.drawable.bt_32_invisible_server_on_6; break;
                            }
                        }
                    }
                    else {
                        //server is off, just display whether the adapter is visible
                        icon = adapter.isStatus(BluetoothAdapter.StateAdapterVisible) ? R.drawable.bt_32_visible_server_off : R.drawable.bt_32_on;
                    }
                }
            }
        }
        return icon;
    }

    /**
     * Start an instance of the Licensing service job, this handles
     * any activity related to handling purchasing/licensing status,
     * etc...
     * @param activity Activity that is invoking that we need licensing, to determine if
     *          it needs kept alive
     */
    public void checkLicense(Activity activity) {
        //only one of these can run at a time
        if (licensing != null) {
            // A running check is always destroyed first, so at most one Licensing exists and the
            // newest calling activity owns it.
            licensing.onDestroy();
            licensing = null;
            licenseActivity = null;
        }

        //not running, so kick off the job now...
        if (licensing == null) {
            // Always reached, since the block above leaves licensing null.
            licensing = new Licensing(activity);
            licenseActivity = activity;
        }
    }

    /**
     * The calling activity is indicating it is terminating and
     * no longer need license status, free up system resources
     * (particularly associated with that Activity).
     * @param activity The activity that is indicating it no longer needs
     *          anymore billing service information.
     */
    public void destroyLicenseCheck(Activity activity) {
        //if the current instance of licensing is this Activity then free it...
        if (licenseActivity == activity && licensing != null) {
            // Only the activity that owns the current check can end it; calls from any other
            // activity do nothing.
            licensing.onDestroy();
            licensing = null;
            licenseActivity = null;
        }
    }

    /**
     * App level flag for the service
     */
    boolean serviceBound = false;

    /**
     * Service connection class that is bound...(serviceBinding).
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Instruct the Activity (that called bindService) that the service
         * has started and we now have access to the ChatService class.
         * @param name The component name that was connected.
         * @param service The IBinder reference (to the ChatServices LocalService instance)
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            //retrieve the local service (as an implementation of this LocalService...)
            chatService = ((ChatService.LocalBinder)service).getService();

            //we need to indicate that we have a new service that is open.
            if (chatService != null) {
                Log.i(gLOGTAG, "service connected");
                // Routed through onEvent, so the broadcast reaches activities on the main thread
                // whatever thread delivered this callback.
                onEvent(Event.ServiceAvailable, getCommStack());
            }
        }

        /**
         * If the service ever disconnects, null out the reference and
         * announce that the service is no longer available.
         * @param name The name of hte component generating this event.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            //we need to indicate that we are going to terminate our relationship with
            //the service.
            if (chatService != null) {
                // Guarded so ServiceUnavailable is sent once per lost service and not again while
                // chatService is already null.
                chatService = null;
                Log.i(gLOGTAG, "service disconnected");
                onEvent(Event.ServiceUnavailable, null);
            }
        }
    };

    /** internal method to bind to the chat service and mark it as bound
    */
    final void bindChatService() {
        Context appContext = getApplicationContext();
        Intent serviceIntent = new Intent(appContext, ChatService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is held by the
        // Application, so it outlives single activities.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set right after the request rather than in onServiceConnected, so it means a binding was
        // requested, not that the service is connected.
        serviceBound = true;
        Log.i(gLOGTAG, "Bluetooth chat service bound");
    }

}
