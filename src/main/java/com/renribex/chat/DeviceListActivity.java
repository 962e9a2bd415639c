/*
 * Shows the Bluetooth devices held by the comm stack in a list and lets the user connect,
 * disconnect, scan and open a chat. Once the application sends ServiceAvailable through onEvent,
 * setCommStack binds a DeviceListAdapter to the stack's device list. Later AppLink events refresh
 * that list, the scan icon and the adapter-state icon. Connecting runs in an AsyncTask on a worker
 * thread, which reports back through the main-looper handler so that list refreshes and toasts
 * happen on the UI thread. The scan menu item starts or cancels discovery, depending on whether
 * the adapter reports itself as discovering.
 */
package com.renribex.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.renribex.chat.adapter.DeviceListAdapter;
import com.renribex.chat.comm.AppLink;
import com.renribex.chat.comm.BTCommStack;
import com.renribex.chat.comm.BluetoothAdapter;
import com.renribex.chat.comm.BluetoothDevice;
import com.renribex.chat.util.Settings;
import com.av.base.log.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * A list activity that displays Bluetooth Devices. The list is created from the {@link DeviceListAdapter}
 *
 */
public class DeviceListActivity extends DrawerBaseActivity implements AppLink {
    /**
     * Null until onCreateOptionsMenu runs, and updateScanIcon does nothing while it is null.
     */
    private MenuItem scanMenuItem;
    /**
     * Last discovery state shown on the icon; updateScanIcon touches the menu item only when the
     * adapter's current state differs from this value.
     */
    private boolean scanning;
    /**
     * Stays null until setCommStack receives a stack that the base class keeps as non-null.
     */
    DeviceListAdapter<BluetoothDevice> adapter;
    /**
     * Receives what 1 (refresh) and what 3 (connection failed) from the connect tasks.
     */
    Handler handler;


	@Override
    final void setLayoutIds(){
        // The base onCreate calls this before setContentView and setTitle, so all three ids must
        // be assigned here.
        mLayoutID = R.layout.activity_devices;
        mTitleID = R.string.title_activity_devs;
        mMenuID = R.menu.devices;
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Bound to the main looper so that messages posted from the connect tasks' worker threads
        // are handled on the UI thread, where the adapter may be notified. For what 3, the
        // device's toString is appended to the failure text. Any other what matches no case and
        // has no effect.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        adapter.notifyDataSetChanged();
                        break;
                    case 3:
                        Toast.makeText(DeviceListActivity.this.getApplicationContext(),
                                getString(R.string.connecting_failed)+" "+msg.obj.toString(),
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        // Paired with onActivityDestroyed in onDestroy.
        Application app = (Application) getApplication();
        app.onActivityCreated(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Both calls do nothing before the options menu exists; after that, they bring the icons
        // in line with any state that changed while the activity was paused.
        updateScanIcon();
        updateBtDevStateMenuItem();

       }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application app = (Application) getApplication();
        app.onActivityDestroyed(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        scanMenuItem = menu.findItem(R.id.action_devscan);
        // Resetting to false makes updateScanIcon swap the icon and attach the animation when
        // discovery is already running (false vs. discovering=true). When discovery is idle, the
        // icon from the menu resource stays as it is.
        scanning = false;

        updateScanIcon();

        return true;

    }



	/**
	 * Start or cancel the device scan if the scan menu item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true even when there is no comm stack, so the base class never receives this
        // item.
        if(item.getItemId() == R.id.action_devscan){
            if(getCommStack() !=null) {
                // Toggles discovery: a running scan is cancelled, otherwise a new one starts.
                if (getCommStack().getNetworkAdapter().isStatus(BluetoothAdapter.StateAdapterDiscovering)){
                    getCommStack().cancelDeviceScan();
                }else{
                    getCommStack().startDeviceScan();
                }
            }
            return true;
        } else{
            return super.onOptionsItemSelected(item);
        }

	}



    /**
     * Reads the adapter's discovering status and, only on a change, switches the icon and the
     * animated action view to match.
     */
    private void updateScanIcon(){
        if (scanMenuItem != null) {
            if(getCommStack()!=null) {
                boolean scan = getCommStack().getNetworkAdapter().isStatus(BluetoothAdapter.StateAdapterDiscovering);
                final int iconID = scan?R.drawable.scan_active_blue:R.drawable.scan_inactive;
                if (scan != scanning) {
                    scanning = scan;
                    scanMenuItem.setIcon(iconID);
                    // This version check has no braces, so it guards only the following if/else.
                    // The icon is set on every version, but the animated action view is attached
                    // or removed only on Honeycomb and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

                    if(scan) {
                        // A tap on the animated view is routed back through onOptionsItemSelected
                        // with the scan item, so tapping during a scan cancels discovery.
                        scanMenuItem.setActionView(R.layout.scan_animation);
                        scanMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                onOptionsItemSelected(scanMenuItem);
                            }
                        });
                    } else{
                        // Removing the action view leaves the plain icon set above visible.
                        scanMenuItem.setActionView(null);
                     }
                }
            }
        }
    }



    @Override
    public void setCommStack(BTCommStack commStack){
        // The base may store null instead of the argument when the stack has no network adapter,
        // so the check below reads the stored value rather than the parameter.
        super.setCommStack(commStack);

        if (getCommStack() != null) {
            final ListView listView = (ListView) findViewById(R.id.deviceListView);

            // listener for adapter clicks
            DeviceListAdapter.OnItemClickListener listener = new DeviceListAdapter.OnItemClickListener() {

                // listener for clicking on a device
                @Override
                public final void onDeviceClicked(int pos, View view, final BluetoothDevice device) {

                    // if connected: disconnect
                    if(device.getConnectionStatus() == BluetoothAdapter.ConnState.CONNECTED){
                        // disconnect from device
                        device.setConnectionStatus(BluetoothAdapter.ConnState.DISCONNECTING);
                        // DISCONNECTING is shown at once. A click while a device is CONNECTING or
                        // DISCONNECTING matches neither branch and is ignored.
                        adapter.notifyDataSetChanged();
                        // Re-read at click time because ServiceUnavailable can clear the stack
                        // after the list was set up.
                        if (getCommStack() != null) {
                            getCommStack().disconnectDevice(device);
                        }
                    } else if (device.getConnectionStatus()== BluetoothAdapter.ConnState.DISCONNECTED){

                        // connect to the device
                        device.setConnectionStatus(BluetoothAdapter.ConnState.CONNECTING);
                        // This refresh runs on the UI thread, so CONNECTING is shown before the
                        // blocking connect starts.
                        adapter.notifyDataSetChanged();
                        // connect (client) and open comms in thread, update UI via handler
                        AsyncTask<BluetoothDevice,Object,Integer> connectTask = new AsyncTask<BluetoothDevice, Object, Integer>() {
                            @Override
                            protected Integer doInBackground(BluetoothDevice... params) {
                                HashMap<String, Object> options = new HashMap<>();
                                // The "secure" option defaults to true when the setting was never
                                // stored.
                                options.put("secure", Settings.get(getApplicationContext(),"secureConnections",true));
                                options.put("ServiceUUID", BTCommStack.SERVICE_UUID);

                                try {
                                    // A blocking call, which is why it runs in doInBackground and
                                    // not on the UI thread.
                                    device.connect(options);

                                } catch (IOException e) {
                                    // On failure, the toast message is queued first. The status
                                    // then returns to DISCONNECTED so that the row can be clicked
                                    // again, and a refresh is queued.
                                    Message.obtain(handler, 3, device).sendToTarget();
                                    device.setConnectionStatus(BluetoothAdapter.ConnState.DISCONNECTED);
                                    Message.obtain(handler, 1, device).sendToTarget();
                                    return 0;
                                }

                                Message.obtain(handler, 4, device).sendToTarget();
                                // On success the status becomes CONNECTED and a refresh is queued;
                                // from then on, the chat icon opens the chat.
                                device.setConnectionStatus(BluetoothAdapter.ConnState.CONNECTED);
                                Message.obtain(handler, 1, device).sendToTarget();
                                return 0;
                            }
                        };
                        // Started without arguments: doInBackground uses the captured final
                        // device, not params.
                        connectTask.execute();

                    }
                }

                // Listener for clicking on ChatIcon
                @Override
                public final void onChatIconClicked(int pos, View view, final BluetoothDevice device) {

                    // if connected: start chat
                    if(device.getConnectionStatus() == BluetoothAdapter.ConnState.CONNECTED){
                        final Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the current task, so this list
                        // leaves the back stack when the chat opens.
                        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(chatIntent);
                    } else if (device.getConnectionStatus()== BluetoothAdapter.ConnState.DISCONNECTED){

                        // connect to the device
                        device.setConnectionStatus(BluetoothAdapter.ConnState.CONNECTING);
                        // Same connect sequence as a row click; the chat does not open on success,
                        // so a second tap on the icon is needed.
                        adapter.notifyDataSetChanged();
                        // connect (client) and open comms in thread, update UI via handler
                        AsyncTask<BluetoothDevice,Object,Integer> connectTask = new AsyncTask<BluetoothDevice, Object, Integer>() {
                            @Override
                            protected Integer doInBackground(BluetoothDevice... params) {
                                HashMap<String, Object> options = new HashMap<>();
                                options.put("secure", Settings.get(getApplicationContext(),"secureConnections",true));
                                options.put("ServiceUUID", BTCommStack.SERVICE_UUID);

                                try {
                                    device.connect(options);

                                } catch (IOException e) {
                                    Message.obtain(handler, 3, device).sendToTarget();
                                    device.setConnectionStatus(BluetoothAdapter.ConnState.DISCONNECTED);
                                    Message.obtain(handler, 1, device).sendToTarget();
                                    return 0;
                                }

                                Message.obtain(handler, 4, device).sendToTarget();
                                device.setConnectionStatus(BluetoothAdapter.ConnState.CONNECTED);
                                Message.obtain(handler, 1, device).sendToTarget();
                                return 0;
                            }
                        };

                        connectTask.execute();
                    }
                }


            };

            // connect adapter to list view
            adapter = new DeviceListAdapter<BluetoothDevice>(this, R.layout.device_list_row, (List<BluetoothDevice>)(List<?>) getCommStack().getDevices(), listener){
                // getName supplies the label the adapter shows for each device.
                @Override
                public final String getName(BluetoothDevice u) {
                    return u.getName();
                }
            };
            // The list given to the adapter is the stack's own list object, and the double cast
            // through List<?> only changes its static element type. Changes the stack makes show
            // up once notifyDataSetChanged runs.
            listView.setAdapter(adapter);

        }
    }

    // Handler for when device list changes. Triggered by AppLink interface and notifies adapter
    public void onDeviceListChanged(BluetoothDevice p){
        // Null until a comm stack has been set, so list-change events that arrive earlier are
        // dropped.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onEvent(AppLink.Event event,Object obj) {

        // Several cases fall through on purpose. ServiceAvailable continues into the
        // connection-count update and then the adapter-state icon update. ConnectionOpened and
        // ConnectionClosed continue into the icon update as well.
        switch(event){

            case ServiceAvailable:
                // setCommStack may store null when the stack has no network adapter, hence the
                // check before reading the adapter name.
                setCommStack((BTCommStack)obj);
                if(getCommStack() !=null) {
                    setTitle(getCommStack().getNetworkAdapter().getName());
                }
            case ConnectionOpened:
            case ConnectionClosed:
                if(getCommStack() !=null) {
                    // Passes true when the adapter reports at least one open connection.
                    updateUserMenuItem(!getCommStack().getNetworkAdapter().getConnections().isEmpty());
                }
            case ServerStateChanged:
            case AdapterScanModeChanged:
            case AdapterStateChanged:
                updateBtDevStateMenuItem();
                break;
            case ServiceUnavailable:
                // The list adapter built for the previous stack stays attached, because
                // setCommStack skips its setup when given null.
                setCommStack(null);
                break;
            case DeviceListChanged:
                onDeviceListChanged((BluetoothDevice) obj);
                break;
            case DiscoveryStateChanged:
                updateScanIcon();
                break;
            case AdapterNameChanged:
                // obj's toString becomes the new title.
                setTitle(obj.toString());
                break;

            default:
                // Events that match no case are logged as warnings when a log tag is set.
                if(mLogTag!=null) {
                    Log.w(mLogTag, "still unhandled: " + event.toString());
                }
        }

    }
}
