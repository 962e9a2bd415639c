package com.av.comm.proto.v1;

import com.av.base.helper.StringHelper;
import com.av.comm.proto.AbstractChatItem;
import com.av.comm.proto.ChatID;
import com.av.comm.proto.ChatItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * File chat item. A received file item must specify a length in its
 * data string (in the protocol).
 */
public class FileItem extends AbstractChatItem
{
    public class InvalidFileItemException extends RuntimeException
    {
        public InvalidFileItemException(String msg)
        {
            super (msg);
        }
    }

    //region Fields

    /** Chat ID */
    private final ChatID chatId;

    /** Whether the file was sent or received */
    private final boolean outgoing;

    /** Whether the file transmission is complete */
    private boolean complete;

    /** Expected length of the file blob */
    private final long expectedLength;

    /** Transferred length of the file blob */
    protected long mCurrentLength;

    /** File */
    private final File file;

    //endregion

    //region Constructors

    /**
     * Instantiate and set fields.
     *
     * @param chatID ChatID object representing this item
     * @param data File name and length (<name, length>)
     * @param isOutgoing Whether the file was sent or received
     */
    public FileItem(ChatID chatID, String data, boolean isOutgoing)
    {
        chatId = chatID;
        outgoing = isOutgoing;
        complete = false;
        mCurrentLength = 0;

        // parse protocol
        String[] items = data.split(StringHelper.sUS);
        if ((items.length > 0) && (items[0] != null))
        {
            file = new File(FileProcessor.getPublicFileName(items[0], isOutgoing));
            if ((items.length > 1) && (items[1] != null))
            {
                try
                {
                    expectedLength = Long.parseLong(items[1]);
                }
                catch (NumberFormatException ex)
                {
                    throw new InvalidFileItemException(
                            "Unable to create file item due to invalid file length: "
                                    + items[1]);
                }
            }
            else
            {
                expectedLength = -1;
            }
        }
        else
        {
            file = null;
            expectedLength = -1;
        }

        if (!outgoing)
        {
            if (expectedLength == -1)
            {
                throw new InvalidFileItemException("received file items must specify a length in protocol");
            }
        }
        if (file == null)
        {
            throw new InvalidFileItemException("file items must have a valid name");
        }
    }

    //endregion

    //region FileItem

    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    public boolean isComplete()
    {
        return complete;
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
        return file.getPath();
    }

    @Override
    public long getDataLength()
    {
        return file.length();
    }

    /** Return the expected length of the file
     * @return Expected length or -1 if not specified (protocol-wise)
     */
    public long getExpectedLength()
    {
        return expectedLength;
    }

    /** Return the length of the file blob currently transferred
     * @return Current length
     */
    public long getCurrentLength()
    {
        return mCurrentLength;
    }

    /** Append the specified item text to this item if possible.
     * @param item Item to append
     * @return Whether the item was appended
     */
    @Override
    public boolean append(ChatItem item)
    {
        return false;
    }

    @Override
    public boolean isSent()
    {
        return outgoing;
    }

    public String getPath()
    {
        return file.getParent();
    }

    public String getFileName()
    {
        return file.getPath();
    }

    @Override
    public String toString()
    {
        return chatId + "=" + getData();
    }

    //endregion

    //region IO

    /** Load an abstract chat item from a reader.
     * @param file File this item is read from
     * @param reader Reader
     * @return Loaded item
     */
    public static ChatItem loadFromReader(File file, BufferedReader reader)
            throws IOException
    {
        return AbstractChatItem.loadFromReader(file, reader);
    }

    //endregion
}
