/*
 * Shows stored chat names, each with a display name, a user or group icon, and a highlighted
 * background when there are unseen messages for the chat.
 */
package com.renribex.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renribex.chat.R;
import com.av.comm.proto.Persistency;

import java.util.List;

public class ChatListAdapter<T> extends ArrayAdapter<String> {
    private int layoutId;

    public ChatListAdapter(Context context, int layoutId, List<String> users) {
        super(context, layoutId, users);
        this.layoutId=layoutId;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null)
            rowView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(layoutId, parent, false);

        String name = getItem(position);

        // The text before the last underscore is the display name: "alice_01" becomes "alice". A
        // leading underscore gives index 0 and leaves the name unchanged.
        int ch = name.lastIndexOf('_');

        if (ch > 0)
            name=name.substring(0, ch);
        else if (name.startsWith("group"))
            name=getContext().getString(R.string.group_name);

        TextView nameText = (TextView)rowView.findViewById(R.id.text1);
        nameText.setText(name);

        ImageView iconImage = (ImageView)rowView.findViewById(R.id.image1);

        if (iconImage != null) {
            // The icon depends only on the underscore: any name without one gets the group icon,
            // whether or not it starts with "group".
            if (ch < 0)
                iconImage.setImageResource(R.mipmap.ic_group);
            else
                iconImage.setImageResource(R.drawable.ic_user);
        }

        boolean eventsPending=false;

        // A case-insensitive substring match on the display name, so "al" also matches an unseen
        // entry such as "alice_01".
        for (String remote : Persistency.getUnseenMessages()) {
            if (remote.toLowerCase().contains(name.toLowerCase())) {
                eventsPending=true;
                break;
            }
        }

        rowView.setBackgroundResource(eventsPending ? R.drawable.user_gauge_active :
                R.drawable.user_gauge);

        return rowView;
    }
}
