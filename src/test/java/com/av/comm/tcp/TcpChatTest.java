package com.av.comm.tcp;

import static org.junit.Assert.assertEquals;

import com.av.base.event.EventListener;
import com.av.comm.CommStack;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.types.CommEvent;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A CommStack with a ChatProtocol on 127.0.0.1 chats with the TCP console program, which runs in
 * a JVM of its own as a user starts it (connections are registered per JVM and class, so one JVM
 * holds one TCP stack).
 */
public class TcpChatTest {
    private Process console;
    private CommStack stack;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        if (stack != null)
            stack.shutdown(0);
        if (console != null)
            console.destroyForcibly();
    }

    @Test
    public void groupTextFromTheConsoleReachesTheStack() throws Exception {
        int consolePort = freePort();
        File dir = Files.createTempDirectory("tcpchat").toFile();
        console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
                "com.av.comm.example.tcp.TcpCommStackExample", "bob", "127.0.0.1:" + consolePort)
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.log")).start();

        stack = new CommStack(new TcpNetworkAdapter("alice", "127.0.0.1:" + freePort()), new ChatProtocol(ChatID.class, 8196));
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        stack.addListener(new EventListener<CommEvent, Object>() {
            @Override
            public boolean onEvent(CommEvent event, Object source, Object data, Object callerData, boolean progress) {
                received.add(((ChatItem) data).getData());
                return false;
            }
        }, new CommEvent[]{ChatProtocol.EventTextReceived});

        TcpNetworkDevice bob = new TcpNetworkDevice("bob", "127.0.0.1:" + consolePort, (TcpNetworkAdapter) stack.getNetworkAdapter());
        for (int i = 0; i < 100 && stack.getNetworkAdapter().getConnections().isEmpty(); i++) {
            try {
                bob.connect(new HashMap<String, Object>());
            } catch (java.io.IOException notListeningYet) {
                Thread.sleep(100);
            }
        }
        OutputStream in = console.getOutputStream();
        in.write("send hello group\n".getBytes());
        in.flush();
        assertEquals("hello group", received.poll(20, TimeUnit.SECONDS));
    }
}
