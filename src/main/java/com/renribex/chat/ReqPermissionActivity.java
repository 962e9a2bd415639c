/*
 * Shows the permissions passed in the "Request" string-array extra, each with a rationale text,
 * and lets the user request them from the system or cancel. createPermissionList maps permission
 * names to rationale strings, and onCreate pairs each requested permission with its text as a
 * PermissionItem row shown by PermissionAdapter. The request button opens the system dialog under
 * code 4660. When the dialog answers, the results are logged and the activity finishes, as it also
 * does on cancel. The caller then rechecks the storage grants in its own onActivityResult.
 */
package com.renribex.chat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.av.base.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity used to interrupt the normal activity flow and guide the user into allowing permissions for the app to work.
 * It lists the requested permissions with their rationales and lets the user request them.
 */
public class ReqPermissionActivity  extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private ListView listView;
    private Button reqPermsButton;
    private Button cancelButton;

    /**
     * Each constant is a distinct power of two, so several can be ORed into one int without
     * overlapping.
     */
    public static final int REQUEST_EXT_STORAGE_READ_PERMISSION = 1;
    public static final int REQUEST_EXT_STORAGE_WRITE_PERMISSION = 2;
    public static final int REQUEST_BLUETOOTH_PERMISSION = 4;
    public static final int REQUEST_BLUETOOTH_ADMIN_PERMISSION = 8;
    public static final int REQUEST_ACCESS_COARSE_LOCATION = 16;
    public static final int REQUEST_ACCESS_FINE_LOCATION = 32;


    private String[] requestedPermissions;
    private HashMap<String,String> permissionRationales;

    /**
     * Built fresh from string resources on each call; any permission not put here has no
     * rationale.
     */
    public static HashMap<String,String> createPermissionList(Context context) {

        HashMap<String, String> rationales = new HashMap<>();
        // READ_EXTERNAL_STORAGE is added only on Jelly Bean and later, where the platform defines
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rationales.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.read_ext_rational));
        }
        rationales.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.write_ext_rational));
        rationales.put(android.Manifest.permission.BLUETOOTH, context.getString(R.string.bluetooth_rational));
        rationales.put(android.Manifest.permission.BLUETOOTH_ADMIN, context.getString(R.string.bluetooth_admin_rational));
        rationales.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getString(R.string.coarse_loc_rational));
        rationales.put(android.Manifest.permission.RECEIVE_BOOT_COMPLETED,context.getString(R.string.boot_complete_rational));
        return rationales;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_req_permission);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // first build an adapter from the permissions
        permissionRationales = createPermissionList(this);
        // The array order sets the row order.
        requestedPermissions = getIntent().getStringArrayExtra("Request");

        List<PermissionItem> items = new ArrayList<>();

        for(String permission:requestedPermissions) {
            // HashMap.get returns null for a permission without an entry, so that row's rationale
            // is null.
            items.add(new PermissionItem(permission, permissionRationales.get(permission)));
        }

        listView = (ListView) findViewById(R.id.listView);
        PermissionAdapter adapter = new PermissionAdapter(this, items);
        listView.setAdapter(adapter);

        reqPermsButton = (Button) findViewById(R.id.btnReqPerms);
        if(reqPermsButton !=null){
            reqPermsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Uses the same request code as the caller's direct request.
                    ActivityCompat.requestPermissions(ReqPermissionActivity.this,requestedPermissions, 4660);
                }
            });
        }
        cancelButton = (Button) findViewById(R.id.btnCancel);
        if(cancelButton !=null){
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing without requesting still returns to the caller's onActivityResult,
                    // which rechecks the grants itself.
                    finish();
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("~~BlueCommApp", "printing permissions");

        // The two arrays are parallel: grantResults[i] belongs to permissions[i].
        for(int i = 0; i < grantResults.length; i++){
            String grant;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grant="GRANTED";
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                grant="DENIED";
            } else {
                grant="UNKNOWN";
            }
            Log.i("~~BlueCommApp", "Permission: " + permissions[i] + " was " + grant);

        }

        // Finishes whatever the outcome; the caller does not read a result code and checks the
        // grants itself.
        finish();
    }

    /**
     * A row value pairing one permission name with its rationale text, which may be null.
     */
    final static class PermissionItem{
        String permission;
        String rationale;

        public PermissionItem(String p, String r){
            permission = p;
            rationale = r;
        }
    }

    final static class PermissionAdapter extends ArrayAdapter<PermissionItem>{

        /**
         * The same layout that is passed to super, and it is inflated by getView.
         */
        private int rowLayoutId = R.layout.permission_row;

        public PermissionAdapter(Context context, List<PermissionItem> objects) {
            super(context, R.layout.permission_row, objects);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View row;

            // A recycled row is reused; only a missing one is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(rowLayoutId, parent, false);
            }else{
                row =convertView;
            }

            PermissionItem item = getItem(position);
            TextView t1 = (TextView) row.findViewById(R.id.text1);
            // Shows the part after the last dot, so android.permission.BLUETOOTH becomes
            // BLUETOOTH. With no dot, lastIndexOf gives -1 and the whole name is kept.
            t1.setText(item.permission.substring(item.permission.lastIndexOf('.')+1));
            TextView t2 = (TextView) row.findViewById(R.id.text2);
            t2.setText(item.rationale);
            return row;
        }
    }
}
