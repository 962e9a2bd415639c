/*
 * Binds chat messages and file transfers to rows, choosing a sent or received layout for each
 * item. Each row shows the item's text or file name, the local or remote name from its chat id,
 * and, for files, the received byte count. A complete image file also gets a thumbnail, and a tap
 * opens it in an image viewer. Decoded thumbnails are kept in a cache of up to 64 entries keyed by
 * file path. Binding any row marks that item's chat as seen in Persistency.
 */
package com.renribex.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renribex.chat.R;
import com.renribex.chat.util.Util;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.FileItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class ChatItemListAdapter extends ArrayAdapter<ChatItem> {
    /**
     * Entries are lowercase; the extension is lowercased before lookup, so "PNG" matches too.
     */
    private static final HashSet<String> imageExtensions =
            new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "gif"));
    private int sentLayoutId, receivedLayoutId, thumbnailSize;
    /**
     * The map keeps insertion order; getView removes and re-puts a path each time it is shown, so
     * the first key is the least recently shown.
     */
    private HashMap<String, Bitmap> bitmapCache;

    public ChatItemListAdapter(Context context, int sentLayoutId, int receivedLayoutId, List<ChatItem> objects) {
        super(context, sentLayoutId, objects);
        this.sentLayoutId=sentLayoutId;
        this.receivedLayoutId=receivedLayoutId;
        this.bitmapCache = new LinkedHashMap<>();

        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity anyActivity = (Activity)getContext();
        anyActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 64 dp in pixels, rounded: at density 1.5 this is 96.5, truncated to 96.
        thumbnailSize = (int) (metrics.density * 64 + 0.5f);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;

        final ChatItem item = getItem(position);

        // A recycled row is kept only when its root id matches the item's direction. A received
        // row handed to a sent item, for example, is discarded and a sent layout is inflated.
        if (rowView == null)
            rowView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(item.isSent() ? sentLayoutId : receivedLayoutId, parent, false);
        else if (!(!item.isSent() && rowView.getId() == R.id.row_received ||
                item.isSent() && rowView.getId() == R.id.row_sent)) {
            rowView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(item.isSent() ? sentLayoutId : receivedLayoutId, parent, false);
        }

        String name = item.getData(), statusInfo;

        TextView nameText = (TextView) rowView.findViewById(R.id.text1);

        // File items show only the last path segment: "/x/y/pic.JPG" becomes "pic.JPG".
        if (item instanceof FileItem)
            name = name.substring(name.lastIndexOf('/') + 1);

        nameText.setText(name);

        TextView statusInfoText = (TextView) rowView.findViewById(R.id.text2);
        if (item.isSent())
            statusInfo = ((ChatID) item.getChatID()).getLocalName(false);
        else
            statusInfo = ((ChatID) item.getChatID()).getRemoteName(false);

        ImageView iconImage1 = (ImageView) rowView.findViewById(R.id.image1);
        // Clears any icon and image click left over from a recycled row.
        iconImage1.setImageDrawable(null);
        rowView.setOnClickListener(null);

        if (item instanceof FileItem) {
            FileItem fi=(FileItem)item;

            // With an expected length this shows, for example, "512/2048"; otherwise it shows only
            // the current count.
            if (fi.getExpectedLength() > 0)
                statusInfo += '\n' + String.valueOf(fi.getCurrentLength()) + '/' + fi.getExpectedLength();
            else
                statusInfo += '\n' + String.valueOf(fi.getCurrentLength());

            if (fi.isComplete()) {
                boolean extensionMatched=false;

                // Takes the text after the last dot, or the whole name if there is none: "pic.JPG"
                // gives "jpg".
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                if (imageExtensions.contains(ext)) {
                    final String path = item.getData();

                    Bitmap thumb = bitmapCache.remove(path);

                    if (thumb == null) {
                        File imgFile = new File(path);

                        // A missing file or a zero size leaves thumb null, so the generic file
                        // icon is shown instead.
                        if (imgFile.exists() && thumbnailSize > 0) {
                            thumb = Util.decodeSampledBitmapFromFile(imgFile, thumbnailSize, thumbnailSize);
                        }
                    }

                    if (thumb != null) {
                        bitmapCache.put(path, thumb);
                        // The least recently shown thumbnail is dropped first.
                        if (bitmapCache.size() > 64)
                            bitmapCache.remove(bitmapCache.keySet().iterator().next());
                        iconImage1.setImageBitmap(thumb);

                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW );
                                intent.setDataAndType( Uri.fromFile(new File(path)) , "image/*");
                                getContext().startActivity(intent);
                            }
                        });

                        extensionMatched=true;
                    }
                }

                // Incomplete files get no icon at all, since this branch runs only for complete
                // ones.
                if (!extensionMatched)
                    iconImage1.setImageResource(R.mipmap.ic_file);
            }
        }

        statusInfoText.setText(statusInfo);
        // Marks the chat's messages as seen each time one of its rows is bound.
        Persistency.setMessagesSeen(item.getChatID(), true);

        return rowView;

    }
}
