/*
 * Tests the UDP coupling under Robolectric: faked connectivity decides whether UdpListener starts,
 * a UdpSender datagram crosses loopback to a listener on a free port, and NetworkChecker is asked
 * whether Wi-Fi counts beside mobile data. Decoded messages arrive through an EventDispatcher that
 * keeps only MessageReceived payloads, and tests idle the main looper before reading them. listen
 * runs on a helper thread and the listener starts its own receiver thread, so both are stopped and
 * joined before asserting.
 */
package com.telrodor.simplitecapp.coupling;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtalor.Tiles.MobileSync.MulticastReceiver;
import com.galtalor.Tiles.MobileSync.NetworkChecker;
import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import telrodor.com.dispatch.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
@Config(application = TelrodorApp.class)
public class UdpTransportTest {

    private static final String GROUP = "239.255.42.99";

    private final List<NetworkMessage> received = new ArrayList<>();
    private EventDispatcher dispatcher;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dispatcher = new EventDispatcher() {
            @Override
            public void onMessage(String name, Object payload) {
                // Other event names are ignored, so only decoded messages land in the list.
                if ("MessageReceived".equals(name)) {
                    received.add((NetworkMessage) payload);
                }
            }
        };
    }

    private void reportWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears every registered network first, so a false argument leaves the device with none.
        shadowOf(cm).clearAllNetworks();
        if (connected) {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // Sets the name that getTypeName returns, which newInstance does not fill in.
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed on return, so the port is
        // only reported, not held.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Wi-Fi counts also when mobile data is listed before it. */
    @Test
    public void wifiCountsWhenMobileDataIsListedFirst() {
        reportWifi(false);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), mobile);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // A second network id keeps the mobile entry registered beside this one, so Wi-Fi is not
        // the first network listed.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), wifi);

        assertTrue(new NetworkChecker().isWifiConnected(context));
    }

    @Test
    public void senderDatagramReachesListenerOnLoopback() throws Exception {
        reportWifi(true);
        final int port = freePort();
        final UdpListener listener = new UdpListener(context, dispatcher);
        Thread listening = new Thread(() -> listener.listen(GROUP, port, "testLock"));
        listening.start();

        NetworkMessage message = new NetworkMessage();
        message.setType(MessageType.REQUESTIDENTIFICATION);
        message.setDeviceId("peer-1");
        // The loopback address and the port the listener bound to are set on the message, the only
        // argument send gets.
        message.setAddress("127.0.0.1");
        message.setPort(port);
        UdpSender sender = new UdpSender();
        MulticastReceiver receiver = null;
        try {
            // The receiver binds on its own thread: resend until the message arrives, at most 5 s.
            for (int i = 0; i < 50 && received.isEmpty(); i++) {
                sender.send(message);
                Thread.sleep(100);
                // Idling the main looper runs any dispatcher deliveries posted to it, so the
                // received check in the loop condition can turn true.
                shadowOf(getMainLooper()).idle();
            }
        } finally {
            // Read inside finally so the receiver thread is joined even when a send throws; it can
            // be null if listen never got that far.
            receiver = listener.receiverThread;
            listener.stop();
            listening.interrupt();
            listening.join(5000);
            if (receiver != null) {
                receiver.join(5000);
            }
        }

        assertFalse(listening.isAlive());
        assertFalse(receiver != null && receiver.isAlive());
        assertFalse(received.isEmpty());
        NetworkMessage got = received.get(0);
        assertEquals(MessageType.REQUESTIDENTIFICATION, got.getType());
        assertEquals("peer-1", got.getDeviceId());
        assertEquals("127.0.0.1", got.getAddress());
    }

    @Test
    public void listenEndsAtOnceWithoutWifi() throws Exception {
        reportWifi(false);
        final int port = freePort();
        final UdpListener listener = new UdpListener(context, dispatcher);
        Thread listening = new Thread(() -> listener.listen(GROUP, port, "testLock"));
        listening.start();
        // Without Wi-Fi, listen is expected to return on its own; the timed join lets the liveness
        // check below catch it if it does not.
        listening.join(5000);
        if (listener.receiverThread != null) {
            listener.receiverThread.join(5000);
        }

        assertFalse(listening.isAlive());
        // A null multicast lock shows listen gave up before acquiring one.
        assertNull(listener.multicastLock);
        assertFalse(listener.isListening());
    }
}
