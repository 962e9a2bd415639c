package com.av.comm.proto.v1;

import com.av.comm.proto.AbstractChatItem;
import com.av.comm.proto.ChatID;
import com.av.comm.proto.ChatItem;

/**
 * Version 1 text chat item. <br/>
 */
public class TextItem extends AbstractChatItem
{
    //region Fields

    /** Chat ID */
    private final ChatID chatId;

    /** Text */
    private String data;

    /** Whether the item was sent or received */
    private final boolean outgoing;

    //endregion

    //region Constructors

    /**
     * Instantiate and set fields.
     *
     * @param chatID ChatID object representing this item
     * @param data String representation of the item
     * @param isOutgoing Whether the item was sent or received
     */
    public TextItem(ChatID chatID, String data, boolean isOutgoing)
    {
        this.chatId = chatID;
        this.data = data;
        this.outgoing = isOutgoing;
    }

    //endregion

    //region ChatItem

    @Override
    public ChatID getChatID()
    {
        return chatId;
    }

    @Override
    public String getData()
    {
        return data;
    }

    @Override
    public long getDataLength()
    {
        return getData().length();
    }

    /** Append the specified item text to this item if possible.
     * @param item Item to append
     * @return Whether the item was appended
     */
    @Override
    public boolean append(ChatItem item)
    {
        if (item.getChatID().getRemoteName(false)
                .equals(this.chatId.getRemoteName(false))
            && (item.isSent() == isSent()))
        {   // items will be appended only if both sent or received and their
            // remote chat ids match
            if (item instanceof TextItem)
            {
                if (item.getData() != null)
                {
                    // add a new line to existing item text
                    data += "\n" + item.getData();
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return chatId + "=" + data;
    }

    @Override
    public boolean isSent()
    {
        return outgoing;
    }

    //endregion
}
