/*
 * Builds the settings screen as three groups of preferences, Bluetooth, storage and notifications,
 * shown in an expandable list. Each on/off row is made by bind, which ties it to a Settings key.
 * The ringtone row carries a picker intent instead of a default value. The tone picked there comes
 * back through onActivityResult, which stores its URI under the same key the row is bound to.
 */
package com.renribex.chat;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ExpandableListView;

import com.renribex.chat.adapter.PreferenceListAdapter;
import com.renribex.chat.util.Preference;
import com.renribex.chat.util.Settings;

import java.util.ArrayList;

/**
 * Settings screen: groups of preferences, each row bound to a key in {@link Settings}.
 */
public class CustomPreferenceActivity extends AppCompatActivity {
    /**
     * Put into the picker intent as its "REQ_CODE" extra and checked again in onActivityResult, so
     * a result is stored only when it answers this request.
     */
    public static final int REQ_RINGTONE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        ArrayList<Preference> groups = new ArrayList<>();

        // A group header has an icon and passes null where the rows pass a default value or an
        // intent.
        Preference bluetooth = new Preference(getString(R.string.pref_group_bluetooth), R.drawable.bt_32_on, null);
        bluetooth.addChild(bind(R.string.pref_auto_enable_bluetooth, true, Settings.AUTO_ENABLE_BLUETOOTH));
        bluetooth.addChild(bind(R.string.pref_secure_connections, true, Settings.SECURE_CONNECTIONS));
        bluetooth.addChild(bind(R.string.pref_run_as_service, true, Settings.RUN_AS_SERVICE));
        groups.add(bluetooth);

        Preference storage = new Preference(getString(R.string.pref_group_storage), R.mipmap.ic_file, null);
        storage.addChild(bind(R.string.pref_use_extern_file_dir, true, Settings.USE_EXTERN_FILE_DIR));
        storage.addChild(bind(R.string.pref_use_extern_chat_dir, true, Settings.USE_EXTERN_CHAT_DIR));
        groups.add(storage);

        Preference notifications = new Preference(getString(R.string.pref_group_notifications), R.drawable.ic_chat, null);
        // The notification switches default to false, while the Bluetooth and storage ones default
        // to true.
        notifications.addChild(bind(R.string.pref_new_message_sound, false, Settings.NEW_MESSAGE_NOTIFICATIONS));
        notifications.addChild(bind(R.string.pref_new_message_vibrate, false, Settings.VIBRATE_ON_NOTIFICATION));
        Intent pick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        pick.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        pick.putExtra("REQ_CODE", REQ_RINGTONE);
        // No icon (0); the picker intent takes the place of a default value.
        Preference ringtone = new Preference(getString(R.string.pref_new_message_ringtone), 0, pick);
        // Bound to the same key that onActivityResult writes, so the row and the stored tone refer
        // to one setting.
        ringtone.bindToPref(this, Settings.NOTIFICATION_SOUND);
        notifications.addChild(ringtone);
        groups.add(notifications);

        ExpandableListView list = (ExpandableListView) findViewById(R.id.elvPreferences);
        list.setAdapter(new PreferenceListAdapter(this, groups));
    }

    /**
     * Creates a row without an icon from a string resource and its default value, and binds it to
     * key with this activity as the context.
     */
    private Preference bind(int nameId, boolean defaultValue, String key) {
        Preference preference = new Preference(getString(nameId), 0, defaultValue);
        preference.bindToPref(this, key);
        return preference;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the stored tone unchanged.
        if (requestCode == REQ_RINGTONE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null URI is stored as an empty string, so the setting never holds null.
            Settings.set(this, Settings.NOTIFICATION_SOUND, uri == null ? "" : uri.toString());
        }
    }
}
