package com.av.comm.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.av.base.event.EventListener;
import com.av.comm.CommStack;
import com.av.comm.Connection;
import com.av.comm.ConnectionHandler;
import com.av.comm.proto.ChatItem;
import com.av.comm.proto.Persistency;
import com.av.comm.proto.v1.ChatID;
import com.av.comm.proto.v1.ChatProtocol;
import com.av.comm.proto.v1.FileItem;
import com.av.comm.proto.v1.TextItem;
import com.av.comm.types.CommEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A CommStack with a ChatProtocol on 127.0.0.1 chats with the TCP console program, which runs in
 * a JVM of its own as a user starts it (connections are registered per JVM and class, so one JVM
 * holds one TCP stack).
 */
public class TcpChatTest {
    /**
     * Gives the console its working directory, log file and the files both sides exchange.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The console process is killed in tearDown even when the test fails before it ends.
     */
    private Process console;
    private CommStack stack;

    /**
     * Binding port 0 lets the system pick a free port, and the socket is closed before the port is
     * returned, so another process can still take it before it is used.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        // The stack is shut down first, then the console is killed.
        if (stack != null)
            stack.shutdown(0);
        if (console != null)
            console.destroyForcibly();
    }

    @Test
    public void consoleAndStackExchangeTextsAndFiles() throws Exception {
        int consolePort = freePort();
        File dir = tmp.newFolder();
        // The child runs the compiled classes with the temporary folder as its working directory,
        // so relative names such as note.txt and its stored bob_ files resolve there, and all of
        // its output goes to console.log.
        console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(),
                "com.av.comm.example.tcp.TcpCommStackExample", "bob", "127.0.0.1:" + consolePort)
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.log")).start();

        // Files alice receives are stored as alice_ plus the file name in the same folder.
        Persistency.setFileStorePrefix(new File(dir, "alice_").getPath());
        // Alice listens on its own free port and uses 8196-byte chunks.
        stack = new CommStack(new TcpNetworkAdapter("alice", "127.0.0.1:" + freePort()), new ChatProtocol(ChatID.class, 8196));
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        stack.addListener(new EventListener<CommEvent, Object>() {
            @Override
            public boolean onEvent(CommEvent event, Object source, Object data, Object callerData, boolean progress) {
                // Acks are queued as the word "ack", and every other event queues the item data,
                // either the text or the stored path.
                received.add(event == ChatProtocol.EventAckReceived ? "ack" : ((ChatItem) data).getData());
                return false;
            }
        }, new CommEvent[]{ChatProtocol.EventTextReceived, ChatProtocol.EventFileComplete, ChatProtocol.EventAckReceived});

        // A device for the console's address, tied to alice's adapter.
        TcpNetworkDevice bob = new TcpNetworkDevice("bob", "127.0.0.1:" + consolePort, (TcpNetworkAdapter) stack.getNetworkAdapter());
        // Tries up to 100 times, 100 ms apart, and stops as soon as alice's adapter holds a
        // connection.
        for (int i = 0; i < 100 && stack.getNetworkAdapter().getConnections().isEmpty(); i++) {
            try {
                bob.connect(new HashMap<String, Object>());
            } catch (java.io.IOException notListeningYet) {
                Thread.sleep(100);
            }
        }
        // the console acks alice's ping once it has added her to its users
        assertEquals("ack", received.poll(20, TimeUnit.SECONDS));
        File note = new File(dir, "note.txt");
        Files.write(note.toPath(), "a note".getBytes());
        // The process's output stream is the console's standard input.
        OutputStream in = console.getOutputStream();
        in.write("send hello group\n".getBytes());
        in.flush();
        assertEquals("hello group", received.poll(20, TimeUnit.SECONDS));
        // the console knows alice once its own ping round is done, which may come after the ack
        String text = null;
        // Sends up to 20 times with one-second polls, because the console may not yet know alice
        // on the first try.
        for (int i = 0; i < 20 && text == null; i++) {
            in.write("sendto alice hello alice\n".getBytes());
            in.flush();
            text = received.poll(1, TimeUnit.SECONDS);
        }
        assertEquals("hello alice", text);
        // The console opens note.txt relative to its working directory, which is the same folder.
        in.write("sendfile alice note.txt\n".getBytes());
        in.flush();
        assertEquals(new File(dir, "alice_note.txt").getPath(), received.poll(20, TimeUnit.SECONDS));
        assertEquals("a note", read(new File(dir, "alice_note.txt")));

        // the console prints what it receives and stores a file under its prefix bob_
        com.av.comm.proto.ChatID toBob = ((ChatProtocol) stack.getProtocol()).getDataModel().getUsers().get(0).getID();
        stack.getProtocol().send(new TextItem(toBob, "hello bob", true), false);
        stack.getProtocol().send(new FileItem(toBob, note.getPath(), true), false);
        File log = new File(dir, "console.log"), stored = new File(dir, "bob_note.txt");
        // Polls up to 200 times, 50 ms apart, until the log shows the text and the stored file
        // holds the note.
        for (int i = 0; i < 200 && !(read(log).contains("=hello bob") && read(stored).equals("a note")); i++) {
            Thread.sleep(50);
        }
        assertTrue(read(log).contains("=hello bob"));
        // The console logs the relative name under which it stored the file.
        assertTrue(read(log).contains("=bob_note.txt"));
        assertEquals("a note", read(stored));
    }

    /** A server socket kept across calls is opened again after cancelConnect. */
    @Test(timeout = 20000)
    public void keptServerSocketAcceptsAgainAfterCancel() throws Exception {
        int port = freePort();
        final TcpNetworkAdapter adapter = new TcpNetworkAdapter("keeper", "127.0.0.1:" + port);
        final HashMap<String, Object> keep = new HashMap<>();
        // With this flag false, the adapter keeps its server socket across connect calls.
        keep.put("AlwaysRecreateServerSocket", false);
        // Two rounds: the second shows the socket was opened again after the first round's cancel.
        for (int round = 0; round < 2; round++) {
            FutureTask<Connection> accepted = new FutureTask<>(() -> adapter.connect(keep));
            new Thread(accepted).start();
            Socket peer = null;
            // Retries until the adapter listens, and stops early if connect already ended.
            while (peer == null && !accepted.isDone()) {
                try {
                    peer = new Socket("127.0.0.1", port);
                } catch (IOException notListeningYet) {
                    Thread.sleep(20);
                }
            }
            if (peer != null)
                peer.getOutputStream().write("peer\u001Fkeeper.peer\n".getBytes());
            // get rethrows any failure of connect, so a failed accept fails the round.
            accepted.get().close();
            peer.close();
            // The next round's connect must then work again on the same port.
            adapter.cancelConnect();
        }
    }

    /** A connection reset by the peer ends its handler and is closed, instead of failing each read again. */
    @Test(timeout = 10000)
    public void resetLinkEndsItsHandler() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Socket socket = new Socket("127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            // A zero linger time makes close reset the link, so the reads on the other socket fail
            // with a reset.
            peer.setSoLinger(true, 0);
            peer.close();
            TcpNetworkDevice local = new TcpNetworkDevice("reset", "reset.local", null);
            // The connection wraps the client socket whose peer has just reset it.
            TcpConnection conn = new TcpConnection(local, false, socket, new TcpNetworkDevice("peer", "reset.peer", null));
            ConnectionHandler handler = new ConnectionHandler(conn);
            Thread thread = new Thread(handler);
            // The handler is given its thread before that thread starts.
            handler.init(thread);
            thread.start();
            // Waits at most five seconds: by then the handler thread must have ended and closed
            // its connection.
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertTrue(conn.isClosed());
        }
    }

    /**
     * A missing file reads as "", so the polling loops can run before the file exists.
     */
    private static String read(File file) throws java.io.IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
