/*
 * Shows Preference objects in an expandable list: each top-level preference is a group, and its
 * children come from that preference's getChild. Group rows show a bold name and the preference's
 * drawable. A child whose value is boolean gets a switch that reports each change to the
 * preference's onUIEvent. Any other child hides the control and calls onUIEvent with null when its
 * row is tapped.
 */
package com.renribex.chat.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renribex.chat.R;
import com.renribex.chat.util.Preference;

import java.util.List;

public class PreferenceListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Group positions index this list directly, so it must keep its order while it is shown.
     */
    private List<Preference> preferences;

    public PreferenceListAdapter(Context context, List<Preference> preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public int getGroupCount() {
        return preferences.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return preferences.get(groupPosition).getChildrenCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return preferences.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return preferences.get(groupPosition).getChild(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are only positions: child ids repeat across groups, and hasStableIds reports false
        // to match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Preference preference = (Preference) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.pref_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(preference.getName());

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        // getDrawable must return a valid drawable resource id for every group.
        imageView.setImageResource(preference.getDrawable());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        final Preference preference = (Preference) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.pref_item, null);
        }

        TextView lblPrefItem = (TextView) convertView.findViewById(R.id.lblPrefItem);
        lblPrefItem.setText(preference.getName());

        TextView lblPrefDescr = (TextView) convertView.findViewById(R.id.lblPrefDescr);
        lblPrefDescr.setText(preference.getSubtitle());

        View control = convertView.findViewById(R.id.control);

        // The value type decides the row kind; both branches reset what a row recycled from the
        // other kind still carries.
        if (preference.getValue().isTypeOf(boolean.class)) {
            control.setVisibility(View.VISIBLE);
            // A row recycled from another type still has that row's click listener.
            convertView.setOnClickListener(null);
            Switch sw = (Switch)convertView.findViewById(R.id.switch1);
            // A recycled switch still has the previous row's listener, which must not hear the new
            // row's value. The adapter itself is passed to getBoolean.
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(preference.getValue().getBoolean(PreferenceListAdapter.this));
            // Each change goes to the preference as a boxed Boolean, together with the adapter's
            // context.
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preference.onUIEvent(context, Boolean.valueOf(isChecked));
                }
            });
        } else {
            // Hiding the control keeps a recycled switch row from showing its old switch.
            control.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Passes null as the value, since these rows carry no value of their own.
                    preference.onUIEvent(context, null);
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
