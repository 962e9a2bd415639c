package com.av.comm.proto.v1;

import com.av.comm.proto.ChatID;
import com.av.comm.proto.ChatItem;

/**
 * Version 1 "ping" chat item. <br/>
 */
public class Ping extends TextItem
{
    /**
     * Instantiate and set fields.
     *
     * @param chatID ChatID object representing this item
     * @param data String representation of the item
     * @param isOutgoing Whether the item was sent or received
     */
    public Ping(ChatID chatID, String data, boolean isOutgoing)
    {
        super(chatID, data, isOutgoing);
    }

    /** Append the specified item text to this item if possible.
     * @param item Item to append
     * @return Whether the item was appended
     */
    @Override
    public boolean append(ChatItem item)
    {
        // don't allow appending of ping items
        return false;
    }
}
