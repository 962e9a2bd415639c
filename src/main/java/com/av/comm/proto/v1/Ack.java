/*
 * An acknowledgement item: a TextItem whose text is the ack string.
 */
package com.av.comm.proto.v1;

public class Ack extends TextItem {

    public Ack(com.av.comm.proto.ChatID chatID, String ack, boolean isSent) {
        super(chatID, ack, isSent);
    }
}
