/*
 * Binds data model user entries to rows showing the user's name, connection address and an icon,
 * with an active background when Persistency has unseen messages for that user.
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
import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.Persistency;

import java.util.List;

public class UserListAdapter<T> extends ArrayAdapter<ChatDataModel.UserEntry> {
    private int layoutId;

    public UserListAdapter(Context context, int layoutId, List<ChatDataModel.UserEntry> users) {
        super(context, layoutId, users);
        this.layoutId=layoutId;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null)
            rowView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(layoutId, parent, false);

        ChatDataModel.UserEntry entry = getItem(position);

        String name = entry.getID().getName();
        String statusInfo = entry.getConnAddr();

        // A user named "*" is the broadcast entry and is shown with the localized group label and
        // group icon instead of its name.
        boolean broadcast = name.equals("*");

        if (broadcast)
            name = getContext().getString(R.string.group_name);

        TextView nameText = (TextView)rowView.findViewById(R.id.text1);
        nameText.setText(name);

        TextView statusInfoText = (TextView)rowView.findViewById(R.id.text2);
        statusInfoText.setText(statusInfo);

        ImageView iconImage = (ImageView)rowView.findViewById(R.id.image1);

        // The icon view is optional in the row layout; rows without image1 show text only.
        if (iconImage != null) {
            if (broadcast)
                iconImage.setImageResource(R.mipmap.ic_group);
            else
                iconImage.setImageResource(R.drawable.ic_user);
        }

        // This is recomputed on every bind, so the highlight follows Persistency as rows are
        // redrawn.
        rowView.setBackgroundResource(Persistency.hasUnseenMessages(entry.getID()) ?
                R.drawable.user_gauge_active : R.drawable.user_gauge);

        return rowView;
    }
}
