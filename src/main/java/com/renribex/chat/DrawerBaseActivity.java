/*
 * Common base for the drawer screens. It builds the toolbar, navigation drawer and options menu
 * from resource ids that each subclass assigns in setLayoutIds, and it holds the Bluetooth comm
 * stack used by the menu actions. On creation it runs the application's license check and writes
 * default settings on first run. On Android M and later, it asks for storage permissions when
 * external directories are enabled, either directly or through ReqPermissionActivity. Both
 * permission paths end in onActivityResult under request code 4660, which turns the
 * external-directory settings off when storage access is missing and sets up the file stores
 * again.
 */
package com.renribex.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renribex.about.AboutActivity;
import com.renribex.chat.comm.BTCommStack;
import com.renribex.chat.comm.BluetoothAdapter;
import com.renribex.chat.util.AndroidIO;
import com.renribex.chat.util.Settings;
import com.renribex.chat.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class DrawerBaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Assigned in onCreateOptionsMenu; updateBtDevStateMenuItem skips it while it is null.
     */
    protected MenuItem mBtDevStateMenuItem;
    /**
     * Layout, menu and title ids read by onCreate and onCreateOptionsMenu; subclasses assign them
     * in setLayoutIds.
     */
    protected int mLayoutID;
    protected int mMenuID;
    protected int mTitleID;

    protected String mLogTag = "~~BlueCommApp";
    /**
     * Never stores a stack whose network adapter was null when it was set, because setCommStack
     * replaces such a stack with null.
     */
    private BTCommStack commStack;
    /**
     * True between onResume and onPause, false otherwise and before the first resume.
     */
    private boolean inForeground;


    protected void setCommStack(BTCommStack commStack){

        // A stack without a network adapter is stored as null, and a toast tells the user that no
        // Bluetooth adapter exists.
        if(commStack !=null && commStack.getNetworkAdapter()==null){
            commStack=null;
            Toast.makeText(this, R.string.no_bluetooth_adapter, Toast.LENGTH_LONG).show();
        }
        this.commStack=commStack;
    }

    protected BTCommStack getCommStack(){
        return commStack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application app = ((Application) getApplication());

        // Paired with destroyLicenseCheck in onDestroy.
        app.checkLicense(this);

        inForeground = false;
// first time checks
        if(Settings.get(this,"isRunningFirstTime",true)){
            // The flag defaults to true, so defaults are written on the first launch only and the
            // flag is cleared right after.
            Settings.setupDefaults(this);
            Settings.set(this,"isRunningFirstTime",false);
        }

        // request storage permissions at runtime on SDK 23+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Both settings default to true. Permissions are requested only when at least one
            // external directory is wanted and Util.checkPermissions returns a non-empty list.
            boolean useExternFileDir = Settings.get(this,"useExternFileDir",true);
            boolean useExternChatDir = Settings.get(this, "useExternChatDir",true);
            if( useExternFileDir || useExternChatDir ){
                String[] requests = Util.checkPermissions(this);
                if(requests.length >0) {
                    // A refusal later switches both settings off in onActivityResult.
                    requestPermissions(this,requests);
                }
            }
        }
        // File stores are set up now with what is already granted, and again after every activity
        // or permission result.
        AndroidIO.setupAndEnableFileStores(this);
        // Must run before setContentView and setTitle below, which read the ids it assigns.
        setLayoutIds();

        setContentView(mLayoutID);

        setTitle(mTitleID);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState sets the toggle's indicator to match the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application app = (Application) getApplication();
        app.destroyLicenseCheck(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so that isInForeground reports false until the next onResume.
        inForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(mMenuID, menu);
        // Null when the subclass menu has no action_scanmode entry; updateBtDevStateMenuItem then
        // does nothing.
        mBtDevStateMenuItem = menu.findItem(R.id.action_scanmode);
        updateBtDevStateMenuItem();
        return true;
    }

    /**
     * If scan mode menu is triggered, enable the adapter or toggle its discoverability
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_scanmode){
            HashMap<String, Object> params = new HashMap<>();
            params.put("Activity", this);
            if (getCommStack() != null) {

                // If the adapter is off, it is first asked to enable itself. The discoverable
                // action below still runs, with a map holding only the activity.
                if (!getCommStack().getNetworkAdapter().isStatus(BluetoothAdapter.StateAdapterEnabled)) {
                    // enable adapter
                    getCommStack().getNetworkAdapter().performAction(BluetoothAdapter.ActionEnableAdapter, null);
                } else {
                    // only the duration is specified
                    if(getCommStack().getNetworkAdapter().isStatus(BluetoothAdapter.StateAdapterVisible)) {
                        // The duration is 1 when the adapter is already visible and 300 when it is
                        // not, so repeated taps alternate between a very short and a long
                        // discoverable request.
                        params.put("Duration", 1);
                    }else{
                        params.put("Duration",300);
                    }
                }
                // set adapter discoverable
                getCommStack().getNetworkAdapter().performAction(BluetoothAdapter.ActionSetAdapterDiscoverable, params);
            } else {
                // Without a comm stack the item only shows a toast, but still reports the event as
                // handled.
                Toast.makeText(this, this.getText(R.string.no_comm_stack), Toast.LENGTH_LONG).show();
            }
            return true;

        } else{
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Devices, chats and users start with NEW_TASK and CLEAR_TASK, which replaces the whole
        // task. Settings and About are pushed on top, so Back returns to this screen.
        if (id == R.id.nav_devices) {
            Intent devicesIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
            devicesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(devicesIntent);
        } else if (id == R.id.nav_chats) {
            Intent chatIntent = new Intent(getApplicationContext(), ChatListActivity.class);
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(chatIntent);
        } else if (id == R.id.nav_users) {
            Intent usersIntent = new Intent(getApplicationContext(), UserListActivity.class);
            usersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(usersIntent);
        } else if (id == R.id.nav_manage) {
            Intent manageIntent = new Intent(getApplicationContext(), CustomPreferenceActivity.class);
            startActivity(manageIntent);
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
        }


        // The drawer closes for every item, including ids that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Called from onCreate before setContentView; it must assign mLayoutID, mTitleID and mMenuID.
     */
    abstract void setLayoutIds();


    protected void updateBtDevStateMenuItem(){
        if(mBtDevStateMenuItem != null) {
            // The icon resource comes from the Application, which tracks the Bluetooth connection
            // state.
            mBtDevStateMenuItem.setIcon(((Application) getApplication()).getCurrentBluetoothConnectionStatusItem());
        }
    }

    protected void updateUserMenuItem(boolean connected){
        findViewById(R.id.nav_view);
    }

    /**
     * Chooses between the rationale screen and the system dialog. Both use request code 4660, so
     * their answers end in onActivityResult.
     */
    public void requestPermissions(Context context,String[] permissionList) {

        if(permissionList.length>0) {
            boolean showRequestPermissionRationale = false;
            for (String p : permissionList) {
                // One permission that needs a rationale is enough to send the whole list to the
                // rationale screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                    showRequestPermissionRationale = true;
                    break;
                }
            }

            if (showRequestPermissionRationale) {
                Intent intent = new Intent(context, ReqPermissionActivity.class);
                intent.putExtra("Request", permissionList);
                // The list travels in the "Request" extra, which ReqPermissionActivity reads in
                // its onCreate.
                startActivityForResult(intent, 4660);
                Log.d(mLogTag, "started permission request activity");
            } else {
                ActivityCompat.requestPermissions(this, permissionList, 4660);
                Log.d(mLogTag, "requesting permissions directly");
            }
        } else{
            Log.d(mLogTag,"no need to request permissions");
            // Nothing to ask, so the file stores are set up at once.
            AndroidIO.setupAndEnableFileStores(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 4660 re-checks storage; any other code goes straight to the file-store setup
        // below.
        if(requestCode == 4660){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Set<String> missing = new HashSet<>();
                // Each check may add to missing. Both external-directory settings become true only
                // if the set stays empty, so for example a denied write permission turns off both
                // the file and the chat external directory.
                Util.checkPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,missing);
                Util.checkPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE, missing);
                // now update the settings to not useExternal dir if not granted.
                Settings.set(this,"useExternFileDir", missing.isEmpty());
                Settings.set(this,"useExternChatDir", missing.isEmpty());
            }
        }
        // Runs for every result, so the file stores pick up the settings just written.
        AndroidIO.setupAndEnableFileStores(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system dialog answers here, the rationale screen through onActivityResult; both
        // update the external-dir settings and the file stores alike.
        onActivityResult(requestCode, RESULT_OK, null);
    }
}
