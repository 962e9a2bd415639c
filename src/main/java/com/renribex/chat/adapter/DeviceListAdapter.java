/*
 * Binds Bluetooth devices to rows whose title comes from the subclass's getName. Each row has a
 * device area and a chat icon area, and taps on either go to the OnItemClickListener given to the
 * constructor. The chat icon is shown only when the device is not connecting and offers the chat
 * service, and its image changes once the device is connected. A progress bar runs while the
 * device is connecting.
 */
package com.renribex.chat.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renribex.chat.R;
import com.renribex.chat.comm.BTCommStack;
import com.renribex.chat.comm.BluetoothAdapter;
import com.renribex.chat.comm.BluetoothDevice;

import java.util.List;

public abstract class DeviceListAdapter<T> extends ArrayAdapter<BluetoothDevice> {
    /**
     * May be null, in which case taps are ignored.
     */
    private OnItemClickListener itemClickListener;
    private int layoutId;

    public DeviceListAdapter(Context context, int layoutId, List<BluetoothDevice> devices, OnItemClickListener itemClickListener) {
        super(context, layoutId, devices);
        this.layoutId=layoutId;
        this.itemClickListener=itemClickListener;
    }

    /**
     * Callbacks receive the row's position, the whole row view rather than the tapped area, and
     * the device.
     */
    public interface OnItemClickListener {
        void onDeviceClicked(int position, View view, BluetoothDevice device);
        void onChatIconClicked(int position, View view, BluetoothDevice device);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null)
            rowView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(layoutId, parent, false);

        final BluetoothDevice dev = getItem(position);

        // getName must not return null, since the result is trimmed.
        String name = getName(dev).trim();
        final String addr = dev.getAddress();

        // Listeners are set on every bind, so a recycled row always reports its current position
        // and device.
        final View row = rowView;

        rowView.findViewById(R.id.deviceArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onDeviceClicked(position, row, dev);
            }
        });

        rowView.findViewById(R.id.chatIconArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat taps reach the listener only for devices that offer SERVICE_UUID.
                if (itemClickListener != null && dev.hasService(BTCommStack.SERVICE_UUID))
                    itemClickListener.onChatIconClicked(position, row, dev);
            }
        });

        TextView nameText = (TextView)rowView.findViewById(R.id.text1);
        nameText.setText(name);

        TextView connText = (TextView)rowView.findViewById(R.id.text2);
        connText.setText(addr);

        ImageView iconImage = (ImageView)rowView.findViewById(R.id.image1);
        iconImage.setImageDrawable(null);

        if (iconImage != null) {
            iconImage.setImageResource(dev.isVisible() ? R.drawable.led_blue : R.drawable.led_yellow);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                iconImage.setImageAlpha(0);
            iconImage.setMinimumWidth(connText.getHeight());
            iconImage.setImageDrawable(null);
        }

        ImageView iconChatImage = (ImageView)rowView.findViewById(R.id.image2);
        iconChatImage.setImageDrawable(null);

        if (iconChatImage != null) {
            ProgressBar progressBar = (ProgressBar)rowView.findViewById(R.id.progressBar);
            boolean hasServices = false;

            // hasServices becomes true only when a progress bar exists and the device is not
            // connecting. A connecting device, for example, shows the bar and hides the chat icon.
            if (progressBar != null) {
                if (dev.getConnectionStatus() == BluetoothAdapter.ConnState.CONNECTING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    hasServices = true;
                }
            }

            hasServices = hasServices && dev.hasService(BTCommStack.SERVICE_UUID);

            iconChatImage.setVisibility(hasServices ? View.VISIBLE : View.GONE);

            // Any status other than CONNECTED, including CONNECTING, gets the plain chat image.
            iconChatImage.setImageResource(dev.getConnectionStatus() == BluetoothAdapter.ConnState.CONNECTED ?
                    R.drawable.ic_chat_connected : R.drawable.ic_chat);
        }

        // Visible devices get the active background.
        rowView.setBackgroundResource(dev.isVisible() ? R.drawable.device_gauge_active :
                R.drawable.device_gauge);

        return rowView;
    }

    /**
     * Subclasses decide the title for each device.
     */
    public abstract String getName(BluetoothDevice dev);
}
