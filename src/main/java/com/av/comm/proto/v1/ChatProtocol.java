/*
 * Splits outgoing chat items (text, pings, acks and files) into fragments of mapped data, and
 * turns sent or received fragments back into chat items, events and user-list changes.
 * getChatItemDataIterator produces the fragments. process is called once per fragment with a
 * data-received or sent event; it drops repeated UIDs, dispatches by type to the handle methods,
 * and forwards fragments not addressed to this adapter. Pings drive the user list: sending a ping
 * to "*" clears users, a peer receiving a ping answers with an Ack and adds the sender, and a
 * received Ack adds the responder. File fragments of one transfer are tied together by a key in
 * FileProcessor's shared map: fragment 0 creates the processor and later fragments look it up.
 */
package com.av.comm.proto.v1;

import com.av.base.helper.StringHelper;
import com.av.base.log.Log;
import com.av.comm.CommStack;
import com.av.comm.Connection;
import com.av.comm.ConnectionHandler;
import com.av.comm.NetworkDevice;
import com.av.comm.proto.ChatDataModel;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Protocol;
import com.av.comm.proto.ChatStringHelper;
import com.av.comm.types.CommEvent;
import com.av.comm.types.MappedData;
import com.av.comm.types.MappedData1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Version 1 chat protocol implementation.
 */
@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted", "SameParameterValue"})
public class ChatProtocol extends Protocol
{
    //region Constants

    /* event range starts at 4000 */
    public static final int ERROR_RECEIVING_FILE = 1100;
    // Fired from handleFileItem when a finished transfer's processor reports no success; the
    // fragment's data string goes out as the second data argument.
    public static final CommEvent ErrorReceivingFile
            = new CommEvent(ERROR_RECEIVING_FILE, "ERROR_RECEIVING_FILE");

    // The event ids below run consecutively from 4000; each int is the id passed to its CommEvent,
    // so both the constant and the object identify the same event.
    public static final int EVENT_TEXT_RECEIVED = 4000;
    public static final CommEvent EventTextReceived
            = new CommEvent(EVENT_TEXT_RECEIVED, "EVENT_TEXT_RECEIVED");

    public static final int EVENT_TEXT_SENT = 4001;
    public static final CommEvent EventTextSent
            = new CommEvent(EVENT_TEXT_SENT, "EVENT_TEXT_SENT");

    public static final int EVENT_PING_RECEIVED = 4002;
    public static final CommEvent EventPingReceived
            = new CommEvent(EVENT_PING_RECEIVED, "EVENT_PING_RECEIVED");

    public static final int EVENT_PING_SENT = 4003;
    public static final CommEvent EventPingSent
            = new CommEvent(EVENT_PING_SENT, "EVENT_PING_SENT");

    public static final int EVENT_ACK_RECEIVED = 4004;
    public static final CommEvent EventAckReceived
            = new CommEvent(EVENT_ACK_RECEIVED, "EVENT_ACK_RECEIVED");

    public static final int EVENT_ACK_SENT = 4005;
    public static final CommEvent EventAckSent
            = new CommEvent(EVENT_ACK_SENT, "EVENT_ACK_SENT");

    public static final int EVENT_FILE_RECEIVED = 4006;
    public static final CommEvent EventFileReceived
            = new CommEvent(EVENT_FILE_RECEIVED, "EVENT_FILE_RECEIVED");

    public static final int EVENT_FILE_COMPLETE = 4007;
    public static final CommEvent EventFileComplete
            = new CommEvent(EVENT_FILE_COMPLETE, "EVENT_FILE_COMPLETE");

    public static final int EVENT_FILE_UPDATE = 4008;
    public static final CommEvent EventFileUpdate
            = new CommEvent(EVENT_FILE_UPDATE, "EVENT_FILE_UPDATE");

    // Fired by addUser and updateUsersOnSend; the data argument is the added or removed chat id,
    // the connection source string, or null after a full clear.
    public static final int EVENT_USER_LIST_CHANGED = 4009;
    public static final CommEvent EventUserListChanged
            = new CommEvent(EVENT_USER_LIST_CHANGED, "EVENT_USER_LIST_CHANGED");

    //endregion

    //region Fields

    /** Data model */
    private final ChatDataModel dataModel;

    /** Buffer if we don't have to split data */
    private final MappedData buffer;

    /** Max size of chunk attempted to send */
    private int chunkSize;

    /** Whether we forward data to other peers */
    private boolean forwarding;

    /** Keep seen UIDs here (to search for duplicates) */
    private final HashSet<String> seenUids;

    //endregion

    //region Constructors

    public <T extends com.av.comm.proto.ChatID> ChatProtocol(Class<T> chatIDClass, int chunkSize)
    {
        // Passes the chat id class on so that newChatID, used throughout, builds ids of that
        // class.
        super(chatIDClass);

        mLogTag = this.getClass().getName();

        // Text is cut into pieces of chunkSize bytes, and any item longer than chunkSize gets its
        // own buffer of this size instead of the shared one.
        this.chunkSize = chunkSize;
        forwarding = true;
        dataModel = new ChatDataModel();
        // Shared buffer reused by every iterator for items that fit in chunkSize, so a fragment
        // taken from one iterator is overwritten when another iterator for a small item is
        // initialised.
        buffer = new MappedData1(1024);
        // Insertion order is what lets process evict the oldest UID by taking the set's first
        // element.
        seenUids = new LinkedHashSet<>();
    }

    /** Return the data model */
    public ChatDataModel getDataModel()
    {
        return dataModel;
    }

    //endregion

    //region Overrides

    /**
     * Allow/disallow message forwarding to other peers
     * @param forward If true, datagrams will be forwarded
     */
    @SuppressWarnings("SameParameterValue")
    public void setForwarding(boolean forward)
    {
        forwarding = forward;
    }

    /** Add a user to the user list
     * @param chatID ChatID to add
     * @param source Connection source name
     * @return Whether we added the user
     */
    private boolean addUser(ChatID chatID, String source)
    {
        Log.i(mLogTag, "adding user " + chatID);
        if (dataModel.addUser(chatID, source))
        {
            // Listeners are told only when the data model reports a real addition, so repeated
            // pings or acks from a known user raise no event.
            fireEvent(EventUserListChanged, this, null, chatID, false);
            return true;
        }

        return false;
    }

    // Builds one mapped-data object and returns an iterator that refills and returns that same
    // object on every next() call, so each fragment must be consumed before the next is requested.
    @Override
    public Iterator<MappedData> getChatItemDataIterator(final ChatItem chatItem)
    {
        final MappedData1 current;
        // Example with chunkSize 512: a 300-byte text uses the shared 1024-byte buffer, while a
        // 600-byte text gets a fresh 512-byte buffer.
        if (chatItem.getDataLength() > chunkSize)
        {
            current = new MappedData1(chunkSize);
        }
        else
        {
            current = (MappedData1)buffer;
        }

        // initialize data
        current.init();

        // adjust chat items to sending data
        if (chatItem.isSent())
        {
            // sending
            current.setSrcName(
                    ChatStringHelper.getPeer(getAdapter().getName(), getAdapter().getAddress()));
            // On sending, the source is this adapter's own peer string; on receiving, it is the
            // chat id's local side. In both cases the destination is the remote side.
            current.setDstName(((ChatID)chatItem.getChatID()).getRemote());
        }
        else
        {
            // receiving
            current.setSrcName(((ChatID)chatItem.getChatID()).getLocal());
            current.setDstName(((ChatID)chatItem.getChatID()).getRemote());
        }

        // Bytes left after the header in the chosen buffer; file fragments are read in pieces of
        // this size, whereas text is split by chunkSize.
        final int payloadSize = current.getBuffer().length - current.getDataOffset();
        if (chatItem instanceof Ping)
        {
            current.setType(MappedData1.TYPE_PING);
        }
        else if (chatItem instanceof Ack)
        {
            current.setType(MappedData1.TYPE_ACK);
        }
        else if (chatItem instanceof TextItem)
        {
            current.setType(MappedData1.TYPE_STRING);
        }
        else if (chatItem instanceof FileItem)
        {
            current.setType(MappedData1.TYPE_FILE);
        }

        return new Iterator()
        {
            //region Fields

            private FileInputStream stream;
            private final ChatItem item = chatItem;
            // File items carry only a path in getData, so no bytes are prepared and the contents
            // are streamed instead.
            private final byte[] bytes =
                    (current.getType() == MappedData1.TYPE_FILE) ? null
                            : item.getData().getBytes(Charset.defaultCharset());
            // Ceiling division gives the number of fragments. A 2500-byte file with a payload of
            // 1000 gives 2499/1000+1 = 3. Empty text gives -1/chunkSize+1 = 1, because Java
            // integer division truncates toward zero.
            private int fragmentCount = (bytes == null) ? (int)((chatItem.getDataLength() - 1)
                    / payloadSize + 1) : (bytes.length - 1) / chunkSize + 1;
            private int fragmentIndex = 0;

            //endregion

            //region Iterator

            @Override
            public final boolean hasNext()
            {
                // The stream is opened lazily on the first hasNext, and the count grows by one for
                // the header fragment. next() reads from this stream, so hasNext must be called
                // before the file's second next().
                if ((current.getType() == MappedData1.TYPE_FILE) && (fragmentIndex == 0) && (stream == null))
                {
                    try
                    {
                        stream = new FileInputStream(item.getData());
                        // The 2500-byte example now yields 4 fragments: the header at index 0 and
                        // data at indexes 1 to 3.
                        fragmentCount++;
                    }
                    catch (FileNotFoundException ignored)
                    {
                        // cannot send the file
                        fireEvent(CommStack.ErrorCommunication, ChatProtocol.this, item, null, false);
                        return false;
                    }
                }

                //noinspection SimplifiableIfStatement
                if (fragmentIndex < fragmentCount)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

            @Override
            public final MappedData next()
            {
                if (current.getType() == MappedData1.TYPE_FILE)
                {
                    if (fragmentIndex == 0)
                    {
                        // first data is the filename + length
                        String filename = item.getData();
                        // Only the base name and length are sent; the receiver's FileItem splits
                        // this header on the same separator and rejects it unless the length
                        // parses.
                        if (filename == null) filename = "unknown.dat";

                        byte[] data = (new File(filename).getName()
                                + StringHelper.sUS
                                + item.getDataLength())
                                .getBytes(Charset.defaultCharset());
                        // Example header: the file name, then the unit separator, then "2500".
                        // FileItem parses the length after the separator as a long.
                        current.setData(data, 0, data.length);
                    }
                    else
                    {
                        // read more data
                        try
                        {
                            // Reads at most one payload straight into the buffer after its header,
                            // so no copy is needed. A short read or the precomputed last index
                            // ends the transfer.
                            int length = stream.read(
                                    current.getBuffer(),
                                    current.getDataOffset(),
                                    payloadSize);
                            if (length != payloadSize || fragmentIndex == fragmentCount - 1)
                            {
                                // Negating marks the last fragment. In the 2500-byte example,
                                // index 3 reads 500 bytes, so both counters become -3 and the
                                // fragment number sent is -3. The index then becomes -2, which is
                                // not below -3, so hasNext returns false.
                                fragmentIndex = fragmentCount = -fragmentIndex;
                                try
                                {
                                    stream.close();
                                }
                                catch (IOException ignored)
                                {
                                    /* who cares */
                                }
                            }

                            // an empty file reads -1 at once: its last fragment is empty
                            current.setDataLength(Math.max(length, 0));
                        }
                        catch (IOException ignored)
                        {
                            try
                            {
                                stream.close();
                            }
                            catch (IOException ignored1)
                            {
                                /* who cares */
                            }

                            // mark blob send as complete to exit loop; the fragment sent
                            // carries no data and the peer sees the gap in the fragments
                            fragmentIndex = fragmentCount;
                            current.setDataLength(0);
                            fireEvent(CommStack.ErrorCommunication, ChatProtocol.this, item, null, false);
                        }
                    }
                }
                else
                {
                    // Example with chunkSize 100 and 250 bytes: offsets 0, 100 and 200 give
                    // lengths 100, 100 and 50. Empty text sets no data and sends whatever init
                    // left in the buffer.
                    int offset = chunkSize * fragmentIndex;
                    if (bytes.length > 0)
                    {
                        int length = (chunkSize + offset >= bytes.length)
                                ? bytes.length - offset : chunkSize;
                        current.setData(bytes, offset, length);
                    }
                }

                // update current fragment
                int fragment = (fragmentCount == 1) ? -1 : fragmentIndex;
                current.setFragment(fragment);

                // The sending FileItem is marked complete as soon as its last fragment is
                // produced, before the send is confirmed.
                if ((fragment < 0) && (item instanceof FileItem))
                {
                    ((FileItem)item).setComplete(true);
                }
                fragmentIndex++;
                return current;
            }

            @Override
            public final void remove()
            {
                throw new UnsupportedOperationException("Not supported.");
            }

            //endregion
        };
    }

    // A ping updates the local user list before it is queued, so clearing happens first and later
    // acks rebuild the list.
    @Override
    public synchronized boolean send(ChatItem chatItem)
    {
        if (chatItem instanceof Ping)
        {
            updateUsersOnSend(null, chatItem);
        }

        return super.send(chatItem);
    }

    // Same as the other send, except that a broadcast ping sent through one handler clears only
    // the users reached through that handler's connection.
    @Override
    public synchronized boolean send(ConnectionHandler handler, ChatItem chatItem)
    {
        if (chatItem instanceof Ping)
        {
            updateUsersOnSend(handler, chatItem);
        }

        return super.send(handler, chatItem);
    }

    @Override
    public boolean onEvent(CommEvent event, Object sender, Object data1, Object data2,
                           boolean result)
    {
        // The base class handles the event first, and its result is what this method returns.
        boolean r = super.onEvent(event, sender, data1, data2, result);

        if (event == CommStack.EventConnectionOpened)
        {
            // add/register connection
            Connection connection = (Connection)data1;
            // Only accepted connections are pinged. The ping goes to "*" on that connection alone,
            // which drops that connection's users and invites the peers behind it to ack again.
            if (connection.isRegistered())
            {
                // new connection established and accepted
                ChatID chatID = (ChatID)newChatID(
                        "*",
                        ChatStringHelper.getPeer(getAdapter().getName(),
                                getAdapter().getAddress()));
                Ping ping = new Ping(chatID, "", false);
                send(connection.getTransmissionTask(), ping);
            }
        }
        else if (event == CommStack.EventConnectionClosed)
        {
            // put old/remove connection
            ChatID chatID = (ChatID)newChatID(
                    "*",
                    ChatStringHelper.getPeer(getAdapter().getName(), getAdapter().getAddress()));
            // After a disconnect, a ping to "*" on every connection clears all users, and peers
            // that are still reachable re-add themselves by acking.
            Ping ping = new Ping(chatID, "", false);
            send(ping);
        }

        return r;
    }

    @Override
    public boolean process(CommEvent event, Object context, MappedData mappedData, Object data,
                              boolean result)
    {
        switch (event.getId())
        {
            // The same UID can arrive several times through forwarding over different paths; only
            // its first arrival is handled or forwarded.
            case CommStack.EVENT_DATA_RECEIVED:
            {   // data to process once (duplicates are dropped)
                String uid = mappedData.getUID();
                boolean dup;
                if (seenUids.contains(uid))
                {
                    dup = true;
                }
                else
                {
                    dup = false;
                    seenUids.add(uid);
                    // The set holds at most 1000 UIDs. The 1001st new UID evicts the oldest, so a
                    // very late duplicate of an evicted UID would be handled again.
                    if (seenUids.size() > 1000)   // remove the oldest uid
                    {
                        seenUids.remove(seenUids.iterator().next());
                    }
                }
                if (dup)
                {
                    return false;   // process only once, no forwarding
                }

                // The fragment is handled here if its destination address is this adapter's or its
                // destination name is the broadcast "*".
                boolean isMyEvent = getAdapter().getAddress()
                        .equals(ChatStringHelper.getPeerAddress(mappedData.getDstName())) ||
                        mappedData.getDstName().equals("*");

                if (isMyEvent)
                {
                    switch (mappedData.getType())
                    {
                        case MappedData1.TYPE_ACK:
                        {
                            Log.i(mLogTag, "ping response received from "
                                    + mappedData.getSrcName());
                            ChatItem item = (data instanceof Ack) ? (Ack)data : null;
                            // An ack event that carries no Ack object is left with a false result
                            // and no user or event changes.
                            if ((item == null) && (event == CommStack.EventDataSent))
                            {
                                // not for me to handle... leave it
                                result = false;
                                break;
                            }

                            boolean send = event == CommStack.EventSent;
                            String srcName = mappedData.getSrcName();
                            String dstName = mappedData.getDstName();
                            String srcPeer = ChatStringHelper.getPeer(srcName);
                            String dstPeer = ChatStringHelper.getPeer(dstName);
                            ChatID chatID = (ChatID)(send ? newChatID(dstPeer, srcPeer) : newChatID(srcPeer,
                                    dstPeer));

                            // adjust user names and items if needed
                            if (!send && !chatID.getName().equals("*") &&
                                    addUser(chatID, ChatStringHelper.getPeerAddress(srcPeer)))
                            {
                                Log.i(mLogTag, "user added: " + chatID.toString());
                            }

                            result = fireEvent(send ? EventAckSent : EventAckReceived,
                                    data, null, chatID, true);
                            break;
                        }

                        case MappedData1.TYPE_PING:
                        {
                            result = handlePingItem(event, mappedData, data);
                            break;
                        }

                        case MappedData1.TYPE_STRING:
                        {
                            result = handleTextItem(event, mappedData, data);
                            break;
                        }

                        case MappedData1.TYPE_FILE:
                        {
                            result = handleFileItem(event, mappedData, data);
                            break;
                        }

                        default:
                        {
                            Log.i(mLogTag, "received unknown mapped data type: "
                                    + mappedData.getType());
                            break;
                        }
                    }
                }

                // Every fragment whose destination address is not this adapter's is forwarded,
                // broadcasts included, unless forwarding was turned off.
                boolean forward = !getAdapter().getAddress()
                        .equals(ChatStringHelper.getPeerAddress(mappedData.getDstName())) && forwarding;
                if (forward)
                {
                    forward(mappedData);
                }
                break;
            }

            case CommStack.EVENT_SENT:
            {   // sending my own data
                // Sent events are handled only for fragments this adapter originated; forwarded
                // fragments fall through with the incoming result.
                if (getAdapter().getAddress()
                        .equals(ChatStringHelper.getPeerAddress(mappedData.getSrcName())))
                {   // my message
                    switch (mappedData.getType())
                    {
                        case MappedData1.TYPE_ACK:
                        {
                            Log.i(mLogTag, "ack sent to " + mappedData.getDstName());
                            break;
                        }

                        case MappedData1.TYPE_PING:
                        {
                            Log.i(mLogTag, "ping sent to " + mappedData.getDstName());
                            handlePingItem(event, mappedData, data);
                            break;
                        }

                        case MappedData1.TYPE_STRING:
                        {
                            result = handleTextItem(event, mappedData, data);
                            break;
                        }

                        case MappedData1.TYPE_FILE:
                        {
                            result = handleFileItem(event, mappedData, data);

                            // additional information about the file sent
                            Log.i(mLogTag, "sent file fragment #"
                                    + mappedData.getFragment() + " ("
                                    + (mappedData.getDataLength() * mappedData.getFragment()) + ")");
                            break;
                        }

                        default:
                        {
                            Log.i(mLogTag, "sent unknown mapped data type: "
                                    + mappedData.getType());
                            break;
                        }
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }

        return result;
    }

    /** Forward data to other peers (don't forward back to sender or to our peer).
     * @param mappedData Data to forward
     */
    protected void forward(MappedData mappedData) {
        // A fragment is passed to each handler except the one leading back to its original source
        // and the one it arrived on. Without the source or the arrival device's address, nothing
        // is forwarded.
        HashSet<ConnectionHandler> handlerSet = getConnectionHandler();
        String src = ChatStringHelper.getPeerAddress(mappedData.getSrcName());
        if ((src != null) && (mappedData.mConn != null)
                && (mappedData.mConn.getRemoteDevice() != null)
                && (mappedData.mConn.getRemoteDevice().getAddress() != null))
        {
            for (ConnectionHandler c: handlerSet)
            {
                try
                {
                    if (!src.equals(c.getConnection().getRemoteDevice().getAddress())
                            && !mappedData.mConn.getRemoteDevice().getAddress().equals(c.getConnection().getRemoteDevice().getAddress()))
                    {
                        // send to all connected clients
                        c.send(mappedData);
                    }
                }
                catch (IOException e)
                {
                    // A failure on one handler is reported, and the loop goes on with the
                    // remaining handlers.
                    fireEvent(CommStack.ErrorCommunication, mappedData, null, e,
                            false);
                }
            }
        }
    }

    //endregion

    //region Internals

    /** Handle finished text item data
     * @param event Sent/received event
     * @param mappedData Data in mapped data
     * @param data The chat item if already created
     * @return Whether we handled the data
     */
    private boolean handleTextItem(CommEvent event, MappedData mappedData, Object data)
    {
        // skip data-sent events that carry no text item
        ChatItem dataItem = (data instanceof TextItem) ? (TextItem)data : null;
        // A data-sent event without a TextItem is skipped; any other event rebuilds the item from
        // the fragment's text.
        if (dataItem != null || (event != CommStack.EventDataSent))
        {
            boolean send = event == CommStack.EventSent;
            String srcName = mappedData.getSrcName();
            String dstName = mappedData.getDstName();
            String srcPeer = ChatStringHelper.getPeer(srcName);
            String dstPeer = ChatStringHelper.getPeer(dstName);
            // On sending, the remote side is the destination peer; on receiving, it is the source
            // peer. Each chat id therefore names the other party first.
            ChatID chatID = (ChatID)(send ? newChatID(dstPeer, srcPeer) : newChatID(srcPeer, dstPeer));

            // adjust user names and items if needed
            if (!send && !chatID.getName().equals("*") &&
                    addUser(chatID, ChatStringHelper.getPeerAddress(srcPeer)))
            {
                Log.i(mLogTag, "user added: " + chatID.toString());
            }

            dataItem = new TextItem(chatID, mappedData.getDataAsString(), send);
            // The item is stored in the data model before listeners are told, so handlers of the
            // text events can already find it there.
            dataModel.addChatItem(dataItem);

            // debugging info
            Log.i(mLogTag, getAdapter().getAddress()
                    + (send ? ": SENT" : ": RECEIVED") + " ITEM ADDED: " + dataItem);

            // Listeners get the raw source name as sender and the new item with its chat id; their
            // result becomes the result of process.
            return fireEvent(send ? EventTextSent : EventTextReceived, srcName,
                    dataItem, dataItem.getChatID(), true);
        }

        return false;
    }

    private void updateUsersOnSend(ConnectionHandler connection, ChatItem chatItem)
    {
        // A ping to "*" clears users, either all of them or those of one connection, while a ping
        // to a single user removes only that user.
        if (chatItem.getChatID().getName().equals("*"))
        {   // pinging everyone - remove all disconnected items from users list
            if (connection == null)
            {   // removing all
                Log.i(mLogTag, "clearing user list");
                if (dataModel.clearUsers())
                {
                    fireEvent(ChatProtocol.EventUserListChanged, this, null, null,
                            false);
                }
            }
            else
            {   // removing only the items of the connected chat id
                NetworkDevice device = connection.getConnection().getRemoteDevice();
                // Users are stored with the peer string of the connection they came through, so
                // this string must match the one used when they were added.
                String source = ChatStringHelper.getPeer(device.getName(), device.getAddress());
                Log.i(mLogTag, "clearing user list connected via " + source);
                if (dataModel.removeUsersByConnection(source))
                {
                    fireEvent(ChatProtocol.EventUserListChanged, this, null, source,
                            false);
                }
            }
        }
        else
        {   // removing an item
            ChatID chatID = (ChatID)chatItem.getChatID();
            Log.i(mLogTag, "removing user " + chatID);
            if (dataModel.removeUser(chatID))
            {
                fireEvent(ChatProtocol.EventUserListChanged, this, null, chatID, false);
            }
        }
    }

    private boolean handlePingItem(CommEvent event, MappedData mappedData, Object data)
    {
        // skip data-sent events that carry no ping item
        ChatItem dataItem = (data instanceof Ping) ? (Ping)data : null;
        // As in handleTextItem, a data-sent event without a Ping object is skipped.
        if ((dataItem != null) || (event != CommStack.EventDataSent))
        {
            boolean send = event == CommStack.EventSent;
            String srcName = mappedData.getSrcName();
            String dstName = mappedData.getDstName();
            String srcPeer = ChatStringHelper.getPeer(srcName);
            String dstPeer = ChatStringHelper.getPeer(dstName);
            ChatID chatID = (ChatID)(send ? newChatID(dstPeer, srcPeer) : newChatID(srcPeer, dstPeer));

            if (dataItem != null)
            {
                // recreate the ping item with the resolved chat id
                dataItem = new Ping(chatID, srcName, send);
            }

            if (!send)
            {
                Log.i(mLogTag, "ping received from "
                        + ChatStringHelper.getPeer(mappedData.getSrcName()));

                // "privately" send an ack reply
                ChatID ackChatID = (ChatID)newChatID(srcName,
                        ChatStringHelper.getPeer(getAdapter().getName(), getAdapter().getAddress()));
                // The ack goes to the pinging peer with this adapter's peer as sender, and its
                // send passes through send(), where only pings change the user list.
                send(new Ack(ackChatID, getAdapter().getAddress(), true));

                // The pinging peer is recorded as a user under the ack's chat id, whose name is
                // the ping's source.
                if (addUser(ackChatID, ChatStringHelper.getPeerAddress(srcPeer)))
                {
                    Log.i(mLogTag, "user added: " + ackChatID.toString());
                }
            }

            // On sending, listeners get the destination name as sender; on receiving, they get the
            // source name.
            return fireEvent(send ? EventPingSent : EventPingReceived,
                    send ? dstName : srcName, dataItem, chatID, true);
        }

        return false;
    }

    private boolean handleFileItem(CommEvent event, MappedData mappedData, Object data)
    {
        if (mappedData == null)
        {
            return false;
        }

        boolean send = event == CommStack.EventSent;
        int fragment = mappedData.getFragment();

        Log.i(mLogTag, "file fragment " + fragment + (send ? " sent to " : " received from ")
                + mappedData.getSrcName());

        // get data info string
        String srcName = mappedData.getSrcName();
        String dstName = mappedData.getDstName();
        String srcPeer = ChatStringHelper.getPeer(srcName);
        String dstPeer = ChatStringHelper.getPeer(dstName);
        // Example for sequence number 7 from peer A to peer B: the sender uses "sent-A-B-7" and
        // the receiver "A-B-7", so a node that both sends and receives keeps separate processors.
        String key = (send ? "sent-" : "") + srcPeer + "-" + dstPeer
                + "-" + mappedData.getSeqNo();

        boolean fileComplete = false;
        boolean fileProcessed = false;
        FileProcessor processor;
        if (fragment == 0)
        {
            // create file processor
            ChatID chatID = (ChatID)(send ? newChatID(dstPeer, srcPeer) : newChatID(srcPeer, dstPeer));
            // On receiving, FileItem parses the header string and throws InvalidFileItemException
            // if the length is missing or not a number, so a bad header ends here.
            FileItem item = send ? (FileItem)data
                    : new FileItem(chatID, mappedData.getDataAsString(), false);
            dataModel.addChatItem(item);

            if (!send)
            {
                // initial data received - create file for incoming protocol
                processor = new FileProcessor(key, item);
                // The processor registers itself only if the target file could be opened;
                // otherwise later fragments find no processor and are ignored.
                if (processor.isSuccess())
                {
                    // initial processor data state OK, tell clients file is being received
                    fireEvent(EventFileReceived, srcName, item, null, false);
                }
            }
            else
            {   // add a file in progress
                processor = new FileProcessor(key, item);
            }
        }
        else
        {
            MappedData1 mappedData1 = (MappedData1)mappedData;
            // Later fragments whose header never arrived or whose processor is gone find null here
            // and change nothing.
            processor = FileProcessor.get(key);
            if (processor != null)
            {
                if (send)
                {
                    FileItem item = processor.getItem();
                    item.mCurrentLength += mappedData1.getDataLength();
                    // The sender's progress counts payload bytes against the file's length on
                    // disk, and the processor is dropped once that length is reached.
                    if (item.getCurrentLength() >= item.getDataLength())
                    {
                        fileComplete = true;
                        processor.remove();
                    }
                    fileProcessed = !fileComplete;
                }
                else
                {   // we have more data for this file transfer in progress
                    // write returns true only when the last, negatively numbered fragment is
                    // written without error; on error the processor deletes the partial file and
                    // removes itself.
                    fileComplete = processor.write(mappedData1.getBuffer(),
                            mappedData1.getDataOffset(), mappedData1.getDataLength(), fragment);
                    fileProcessed = !fileComplete;
                }
            }
        }

        // notify clients the file transfer is complete
        if (fileComplete)
        {
            if (processor.isSuccess())
            {
                fireEvent(EventFileComplete, srcName, processor.getItem(), null,
                        false);
            }
            else
            {
                fireEvent(ErrorReceivingFile, srcName, null, mappedData.getDataAsString(),
                        false);
            }
        }

        // notify clients about the file transfer progress
        if (fileProcessed)
        {
            fireEvent(EventFileUpdate, srcName, processor.getItem(), null, false);
        }

        // Every fragment with mapped data counts as handled, whether or not a processor was found.
        return true;
    }
    //endregion
}
