/*
 * Formats chat items as indented multi-line text and takes apart or builds peer strings, where a
 * chain of peers is joined by sRS and each peer is a name and an address joined by sUS. Indent
 * strings are built once per level and kept in a shared cache, which setIndent empties whenever
 * the indent size changes so that cached widths never mix sizes. The indent methods are
 * synchronized because that cache and the size are static state shared by all callers.
 */
package com.av.comm.proto;

import com.av.base.helper.StringHelper;
import com.av.comm.proto.v1.FileItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ChatStringHelper extends StringHelper {
    private static int indentSize = 4;
    private static HashMap<Integer, String> indentCache = new HashMap<>();
    public static synchronized void setIndent(int indent) {
        if (ChatStringHelper.indentSize != indent) {
            ChatStringHelper.indentSize = indent;
            indentCache.clear();
        }
    }

    /**
     * Level 0 maps to an empty string because a zero width cannot be put into the format pattern;
     * with size 4, level 2 formats "%8s" and gives eight spaces.
     */
    public static synchronized String getIndent(int level) {
        String indent = indentCache.get(level);
        if (indent == null) {
            indentCache.put(level, (level == 0 ? "" : String.format("%" + (indentSize * level) + "s", "")));
            indent = indentCache.get(level);
        }

        return indent;
    }

    public static String toText(int indentLevel, ChatItem chatItem) {
        StringBuilder sb = new StringBuilder();

        // item header
        sb.append(chatItem.getClass().getName()).append(" {\n");

        // chat ID
        ChatID chatID = chatItem.getChatID();
        // chat ID header
        sb.append(getIndent(1) + chatID.getClass().getName() + " {\n");

        // chat ID values
        sb.append(getIndent(2) + chatID.getName()).append(sRS).append(chatID.getRemote()).append(sRS).append(chatID.getLocal()).append("\n");

        // chat ID footer
        sb.append(getIndent(1) + "}\n");

        // item direction and date
        Date date = new Date(chatItem.getTimestamp());
        SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String dateFormatted = s.format(date);
        sb.append(getIndent(1)).append(chatItem.isSent() ? "> " : "< ").append(dateFormatted);
        sb.append("\n");

        // item content
        String content = chatItem.getData();
        // File items carry their data length after an sUS separator, so the content line reads
        // data, sUS, length.
        if (chatItem instanceof FileItem) {
            content += sUS + ((FileItem) chatItem).getDataLength();
        }
        sb.append(getIndent(1)).append(content).append("\n");

        // item footer
        sb.append("}\n");

        return sb.toString();
    }

    public static String getPeerNameChain(String chain) {
        // The limit of -1 keeps empty trailing entries, so a chain ending in sRS still yields a
        // final empty peer.
        String[] peers = chain.split(sRS, -1); // -1 to permit an empty last entry as well
        StringBuilder sb = new StringBuilder();

        for (String peer : peers) {
            String[] nameAddr = peer.split(sUS, -1);
            // Only the name part before sUS is kept, so two peers named a and b become "a => b".
            sb.append(sb.length() > 0 ? " => " : "").append(nameAddr[0]);
        }

        return sb.toString();
    }

    public static String concatPath(String dstPath, String srcPath) {
        return dstPath + sRS + srcPath;
    }

    /**
     * Only the first peer of a chain is used; without sUS, a string of six colon-separated
     * two-character groups counts as a bare address and gives an empty name, any other string is
     * taken as the name.
     */
    public static String getPeerName(String remote) {
        return getPeers(remote)[0].indexOf(cUS) >= 0 ? getPeers(remote)[0].split(sUS, -1)[0] :
                (getPeers(remote)[0].matches("(..:){5}..") ? "" : getPeers(remote)[0]);
    }

    /**
     * Mirrors getPeerName: a colon-grouped string is returned as the address, any other string
     * without sUS gives an empty address.
     */
    public static String getPeerAddress(String remote) {
        return getPeers(remote)[0].indexOf(cUS) >= 0 ? getPeers(remote)[0].split(sUS, -1)[1] :
                (getPeers(remote)[0].matches("(..:){5}..") ? getPeers(remote)[0] : "");
    }

    public static String getPeer(String name, String address) {
        return name + sUS + address;
    }

    public static String getPeer(String peer) {
        return getPeers(peer)[0];
    }

    public static String[] getPeers(String peer) {
        return peer.split(sRS, -1); // -1 to permit an empty last entry as well
    }

    public static String appendPeer(String appendTo, String appended) {
        // An empty chain takes the new peer alone, so no leading sRS is produced.
        return !appendTo.isEmpty() ? appendTo + sRS + appended : appended;
    }

}
