/*
 * Stand-in for the web chat server (not served): a WebSocket server on loopback that pushes the messages
 * it is given as XML packets with increasing sequence, logs every packet it receives, answers one that
 * carries a msgID with a reply packet (code 200, that msgID), and serves stubs/chat-server/files over HTTP.
 * Port 0 takes a free one. Alone: main() (ports 18470 and 18471 unless given), then one line a message: text,
 * "img NAME" or "file NAME".
 */
package chatserver;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer extends WebSocketServer {
    public static final String FILES = "stubs/chat-server/files";
    private static final Pattern MSG_ID = Pattern.compile("<msgID>(.*?)</msgID>");
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final HttpServer http;
    public final int httpPort;
    private int sequence;

    public ChatServer(int port, int httpPort) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        this.httpPort = http.getAddress().getPort();
        http.createContext("/", exchange -> {
            File file = new File(FILES, new File(exchange.getRequestURI().getPath()).getName());
            System.out.println("chat-server GET " + exchange.getRequestURI());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
            exchange.close();
        });
    }

    /** Returns once both servers listen. */
    @Override
    public void start() {
        http.start();
        super.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends the content to every client as the next packet, and returns the packet. */
    public synchronized String push(String content) {
        String packet = "<imcc><request><sequence>" + (++sequence) + "</sequence><hostimnumber>1001</hostimnumber>"
                + "<custimnumber>2001</custimnumber><msgID>" + UUID.randomUUID() + "</msgID><message><content>"
                + content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</content><datetime>"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</datetime></message></request></imcc>";
        System.out.println("chat-server push: " + packet);
        broadcast(packet);
        return packet;
    }

    public String pushImage(String name) {
        return push("<weixin><img>" + name + "</img></weixin>");
    }

    public String pushFile(String name) {
        return push("<weixin><file>http://127.0.0.1:" + httpPort + "/" + name + "</file><name>" + name + "</name></weixin>");
    }

    /** Closes every client's connection; the servers keep listening. */
    public void dropClients() {
        for (WebSocket client : getConnections()) {
            client.close();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("chat-server received: " + message);
        received.add(message);
        Matcher msgId = MSG_ID.matcher(message);
        if (msgId.find()) {
            conn.send("<imcc><response><code>200</code><msgID>" + msgId.group(1) + "</msgID></response></imcc>");
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("chat-server: client " + conn.getRemoteSocketAddress() + " connected");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("chat-server: client closed " + code);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("chat-server: " + e);
    }

    @Override
    public void onStart() {
        System.out.println("chat-server: ws://127.0.0.1:" + getPort() + "/ and http://127.0.0.1:" + httpPort + "/");
        started.countDown();
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 18470,
                args.length > 1 ? Integer.parseInt(args[1]) : 18471);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("img ")) {
                server.pushImage(line.substring(4));
            } else if (line.startsWith("file ")) {
                server.pushFile(line.substring(5));
            } else {
                server.push(line);
            }
        }
    }
}
