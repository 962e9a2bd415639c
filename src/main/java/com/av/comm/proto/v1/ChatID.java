package com.av.comm.proto.v1;

import com.av.comm.proto.ChatStringHelper;

/**
 * this comprises the implementation of the abstract ChatID class
 * and therewith defines how Peers are identified.
 *
 * In this case here, a ChatID is identified by the fields mLocal and mRemote.
 * A Peer string itself consists of a name and address separated by a
 * hardcoded field separator; multiple peers may be chained to a path using
 * another separator.
 */

public class ChatID extends com.av.comm.proto.ChatID { // V1
    public static final String GROUP_NAME = "*";

    /**
     * factory method used to create ChatID instances using a parameter tuple (String remote, String local)
     */
    public static ChatID newInstance(String... params) {
        // Exactly (remote, local) is required; anything else throws, which Protocol.newChatID
        // prints and turns into null.
        if (params.length != 2) {
            // ChatID implementations use the fields (String remote, String local)
            throw new RuntimeException(ChatID.class.getName() + " constructor expects two parameters (String remote, String local)");
        }

        String remote = params[0];
        String local = params[1];

        return new ChatID(remote, local);
    }

    /**
     * full constructor used to create new instances of a ChatID object
     *
     * the name is the group name if the local peer is the group name, otherwise the name of the remote peer
     *
     * @param peerRemote remote peer (chain) - a concatenation of peer name, separator and address
     * @param peerLocal local peer (chain)
     */
    private ChatID(String peerRemote, String peerLocal) {
        // A local peer of "*" makes the chat a group named "*". Otherwise the name is the first
        // remote peer's name, which is empty when the remote is a bare address.
        super(peerLocal.equals(GROUP_NAME) ? GROUP_NAME : ChatStringHelper.getPeerName(peerRemote), peerRemote, peerLocal);
    }

    /**
     * This method returns the name of the remote peer.
     *
     * Passing pathInfo set to true will return the names of all peers in the remote path.
     * If pathInfo is set to false only the name of the first remote peer is returned.
     *
     * @param pathInfo set to true to return all peers' names of the path, otherwise just the first one
     *
     * @return peer's name with additional path info if desired
     *
     */
    @Override
    public String getRemoteName(boolean pathInfo) {
        return pathInfo ? ChatStringHelper.getPeerNameChain(mRemote) :
                ChatStringHelper.getPeerName(mRemote);
    }

    /**
     * This method returns the name of the local peer.
     *
     * Passing pathInfo set to true will return the names of all peers in the local path.
     * If pathInfo is set to false only the name of the first local peer is returned.
     *
     * @param pathInfo set to true to return all peers' names of the path, otherwise just the first one
     *
     * @return local peer's name with additional path info if desired
     */
    @Override
    public String getLocalName(boolean pathInfo) {
        return pathInfo ? ChatStringHelper.getPeerNameChain(mLocal) :
                ChatStringHelper.getPeerName(mLocal);
    }
}
