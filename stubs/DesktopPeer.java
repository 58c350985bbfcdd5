// Stand-in for the desktop program that scans and cleans the phone over the local network (the
// coupling peer of com.telrodor.simplitecapp.coupling.MobileCleanCoupling): that program runs on
// a desktop computer and can't be had here. It sends the requests 1001 (identify), 601 (couple),
// 604 (check) and 606 (clean) as JSON datagrams, as MessageCodec reads them, and prints each reply.
//
// Run without a build:  java stubs/DesktopPeer.java [phone-address[:port]] [own-address[:port]]
// Defaults: phone 127.0.0.1:18209, own 127.0.0.2:18209 (so it can run beside the app on one
// machine; the app answers the sender's address at port 18209). Also as properties:
// -Dpeer.phone=..., -Dpeer.bind=..., -Dpeer.did=<this desktop's id>, -Dpeer.requests=1001,601,604,606,
// -Dpeer.timeout=<ms to wait for each final answer, default 60000; 601 waits for the user>.
// Compiles as part of the app's stubs/ source root too (Java 8, default package); the app never uses it.

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DesktopPeer {

    private static final int DEFAULT_PORT = 18209;
    private static final Pattern MESSAGE_TYPE = Pattern.compile("\"mt\"\\s*:\\s*(\\d+)");

    private final DatagramSocket socket;
    private final InetSocketAddress phone;
    private final String deviceId;
    private final long timeoutMs;

    public DesktopPeer(InetSocketAddress own, InetSocketAddress phone, String deviceId, long timeoutMs) throws IOException {
        // SO_REUSEADDR as the app's listener has it, so both can hold port 18209 on one machine.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(own);
        socket.setSoTimeout(200);
        this.phone = phone;
        this.deviceId = deviceId;
        this.timeoutMs = timeoutMs;
    }

    public static void main(String[] args) throws Exception {
        String phoneSetting = args.length > 0 ? args[0] : System.getProperty("peer.phone", "127.0.0.1:" + DEFAULT_PORT);
        String bindSetting = args.length > 1 ? args[1] : System.getProperty("peer.bind", "127.0.0.2:" + DEFAULT_PORT);
        String did = System.getProperty("peer.did", "DESKTOP-PEER");
        String[] requests = System.getProperty("peer.requests", "1001,601,604,606").split(",");
        long timeout = Long.parseLong(System.getProperty("peer.timeout", "60000"));

        DesktopPeer peer = new DesktopPeer(address(bindSetting), address(phoneSetting), did, timeout);
        System.out.println("peer " + bindSetting + " -> phone " + phoneSetting + ", did " + did);
        try {
            for (String request : requests) {
                peer.request(Integer.parseInt(request.trim()));
            }
        } finally {
            peer.close();
        }
    }

    /**
     * The JSON request for a code: 604 and 606 ask for the whole storage (chid 200).
     */
    public String requestJson(int type) {
        String json = "{\"mt\":" + type + ",\"did\":\"" + deviceId + "\"";
        if (type == 1001) {
            json += ",\"dn\":\"" + deviceId + "\"";
        } else if (type == 604 || type == 606) {
            json += ",\"subrsts\":[{\"chid\":200}]";
        }
        return json + "}";
    }

    /**
     * Sends the request every 500 ms until the phone answers, as its listener may still be
     * starting and an unknown device's first 601 gets no answer. A 608 (busy, or a question
     * waiting for the user) stops the repeats; the final answer is then awaited. Returns the last
     * reply, or null if none came within the timeout.
     */
    public String request(int type) throws IOException {
        byte[] data = requestJson(type).getBytes(StandardCharsets.UTF_8);
        DatagramPacket out = new DatagramPacket(data, data.length, phone);
        System.out.println("-> " + requestJson(type));

        String reply = null;
        boolean resend = true;
        long end = System.currentTimeMillis() + timeoutMs;
        long nextSend = 0;
        while (System.currentTimeMillis() < end) {
            if (resend && System.currentTimeMillis() >= nextSend) {
                socket.send(out);
                nextSend = System.currentTimeMillis() + 500;
            }
            String answer = receive();
            if (answer != null) {
                reply = answer;
                System.out.println("<- " + answer);
                if (messageType(answer) != 608) {
                    return reply;
                }
                resend = false;
            }
        }
        System.out.println("   (no " + (reply == null ? "" : "final ") + "answer within " + timeoutMs + " ms)");
        return reply;
    }

    public static int messageType(String json) {
        Matcher m = MESSAGE_TYPE.matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    public void close() {
        socket.close();
    }

    private String receive() throws IOException {
        byte[] buffer = new byte[4096];
        DatagramPacket in = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(in);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
    }

    private static InetSocketAddress address(String setting) throws IOException {
        String host = setting;
        int port = DEFAULT_PORT;
        int colon = setting.lastIndexOf(':');
        // A bare IPv6 literal has several colons; only "[v6]:port" or "host:port" carry a port.
        if (colon > 0 && (setting.indexOf(':') == colon || setting.startsWith("["))) {
            host = setting.substring(0, colon);
            port = Integer.parseInt(setting.substring(colon + 1));
        }
        host = host.replace("[", "").replace("]", "");
        return new InetSocketAddress(InetAddress.getByName(host), port);
    }
}
