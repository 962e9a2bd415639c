/*
 * A node in a tree of settings entries. Each node holds a display name, an icon resource, an
 * optional subtitle, a Value and child nodes, and it can name another entry it depends on. After
 * bindToPref ties it to a stored setting key, UI changes passed to onUIEvent update the Value and
 * are written back to Settings. For an Intent value, onUIEvent starts that activity instead.
 */
package com.renribex.chat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.av.base.types.Value;

import java.util.ArrayList;

public class Preference {
    private ArrayList<Preference> children;
    private Value value;
    private String name, subtitle, settingKey;
    private int drawable;
    private Preference dependency;
    private Activity activity;

    public Preference(String name, int drawable, Object value) {
        initialize();

        this.name = name;
        this.drawable = drawable;
        // A null value leaves the Value as freshly created.
        if(value != null)
            this.value.set(value, this);
    }

    public Preference() {
        initialize();
    }

    private void initialize() {
        children = new ArrayList<Preference>();
        value = new Value();
    }

    public Preference set(String name, int drawable) {
        this.name = name;
        this.drawable = drawable;
        return this;
    }

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setDrawable(int drawable) { this.drawable = drawable; }
    public int getDrawable() { return drawable; }
    public Value getValue() { return value; }
    public void setDepenency(Preference dependency) { this.dependency = dependency; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    /**
     * Returns an empty string rather than null when no subtitle was set.
     */
    public String getSubtitle() { return subtitle == null ? "" : subtitle; }
    public Preference dependsOn() { return dependency; }
    public void addChild(Preference child) { children.add(child); }
    public Preference getChild(int index) { return children.get(index); }
    public int getChildrenCount() { return children.size(); }
    public ArrayList<Preference> getChildren() { return children; }

    public void bindToPref(Activity activity, String settingKey) {
        this.activity = activity;
        this.settingKey = settingKey;
        // Loads the stored setting using the current Value as the default, so an unset key keeps
        // the value given at construction. Only boolean and String values are loaded.
        if(getValue().isTypeOf(boolean.class))
            getValue().setBoolean(Settings.get(activity, settingKey, getValue().getBoolean(this)), this);
        else if(getValue().isTypeOf(String.class))
            getValue().setString(Settings.get(activity, settingKey, getValue().getString(this)), this);
    }

    public void onUIEvent(Context context, Object uiValue) {
        value.set(uiValue, this);
        // The key is set only by bindToPref, which also sets activity, so the Intent branch always
        // has an activity to start from.
        if(settingKey != null && !settingKey.isEmpty()) { // set the value to the pref!
            if(value.isTypeOf(boolean.class)) {
                Settings.set(context, settingKey, (Boolean) uiValue);

            } else if(value.isTypeOf(String.class)) {
                Settings.set(context, settingKey, value.getString(this));
            } else if(value.isTypeOf(Intent.class)) {
                Intent intent = (Intent)value.getObject(this);
                // The request code comes from the intent's REQ_CODE extra and defaults to 0.
                activity.startActivityForResult(intent, intent.getIntExtra("REQ_CODE", 0));
            }
        }
    }

    private static final ArrayList<Preference> allPreferences = new ArrayList<Preference>();
}
