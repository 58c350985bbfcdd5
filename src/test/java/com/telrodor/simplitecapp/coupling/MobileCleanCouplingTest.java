package com.telrodor.simplitecapp.coupling;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.AppHost;
import com.telrodor.simplitecapp.MainActivity;
import com.telrodor.simplitecapp.util.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the desktop peer (stubs/DesktopPeer's message format) against the app's running service on
 * loopback: the peer binds 127.0.0.2:18209, sends unicast to 127.0.0.1:18209, and the app answers
 * the sender's address at port 18209. App instances of other test JVMs on the host bind port 18209
 * too, and the latest bind gets a unicast datagram: so only replies with this phone's id count, and
 * a request is sent again every 3 s until its reply comes, as the stand-in peer does.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileCleanCouplingTest {

    private DatagramSocket peer;
    private ActivityController<MainActivity> controller;
    private String phoneId;

    @Before
    public void setUp() throws IOException {
        peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", 18209));
        peer.setSoTimeout(20);
        controller = AppHost.launch(4000);
        phoneId = new DeviceInfo(RuntimeEnvironment.getApplication()).getSafeId();
    }

    @After
    public void tearDown() {
        peer.close();
        Object manager = ReflectionHelpers.getField(controller.get(), "mobileSyncTile");
        Object service = ReflectionHelpers.getField(manager, "service");
        ((MobileCleanCoupling) ReflectionHelpers.getField(service, "monitor")).release();
    }

    private void send(int type, String did) throws IOException {
        String json = "{\"mt\":" + type + ",\"did\":\"" + did + "\""
                + (type == 604 || type == 606 ? ",\"subrsts\":[{\"chid\":200}]" : "") + "}";
        byte[] data = json.getBytes(UTF_8);
        peer.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 18209)));
    }

    /**
     * Runs the app until it replies with the expected code, at most 70 s (the app opens its socket
     * anew at least once a minute); the request (none if type is 0) goes out every 3 s meanwhile,
     * after late replies to earlier requests are dropped. Other replies, such as 608 to a repeat,
     * are passed over.
     */
    private JSONObject exchange(int type, String did, int expected) throws Exception {
        DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
        try {
            while (type != 0) {
                peer.receive(in);
            }
        } catch (SocketTimeoutException e) {
            // none left
        }
        List<String> others = new ArrayList<>();
        long end = System.nanoTime() + 70_000_000_000L;
        for (long resend = 0; System.nanoTime() < end; ) {
            if (type != 0 && System.nanoTime() >= resend) {
                send(type, did);
                resend = System.nanoTime() + 3_000_000_000L;
            }
            AppHost.run(100);
            try {
                peer.receive(in);
                JSONObject reply = new JSONObject(new String(in.getData(), 0, in.getLength(), UTF_8));
                if (phoneId.equals(reply.optString("did")) && reply.getInt("mt") == expected) {
                    return reply;
                }
                others.add(reply.toString());
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
        }
        throw new AssertionError("no " + expected + " reply, only " + others);
    }

    /**
     * A 601 from an unknown device while the user is away: the app stores the device and launches
     * itself.
     */
    private void askUser(String did) throws Exception {
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        long end = System.nanoTime() + 70_000_000_000L;
        for (int i = 0; System.nanoTime() < end && !did.equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("SHOWPOPUP", 0).getString("deviceId", "")); i++) {
            if (i % 30 == 0) {
                send(601, did);
            }
            AppHost.run(100);
        }
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    /** Coming back to the front puts the question up in the app's popup; returns a button's root. */
    private View answer(int buttonId) {
        controller.restart().resume();
        View popup = controller.get().findViewById(R.id.relLayout_popup_container);
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end && (popup.findViewById(buttonId) == null || !popup.findViewById(buttonId).isShown())) {
            AppHost.run(100);
        }
        assertTrue(popup.findViewById(buttonId).isShown());
        return popup.findViewById(buttonId).findViewById(R.id.relLayout_btn_root);
    }

    private static int count(JSONObject reply, int chid) throws Exception {
        JSONArray results = reply.getJSONArray("subrsts");
        for (int i = 0; i < results.length(); i++) {
            if (results.getJSONObject(i).optInt("chid") == chid) {
                return results.getJSONObject(i).optInt("isscnt");
            }
        }
        throw new AssertionError("no chid " + chid + " in " + reply);
    }

    @Test
    public void desktopIdentifiesCouplesScansAndCleans() throws Exception {
        exchange(1001, "DESKTOP-1", 1002);

        askUser("DESKTOP-1");
        answer(R.id.buttonview_popup_deltoplevelbutton).performClick();
        exchange(0, null, 603);

        File root = Environment.getExternalStorageDirectory();
        File[] files = {new File(root, "junk.tmp"), new File(root, "Download/paper.pdf"),
                new File(root, "WhatsApp/Media/WhatsApp Images/Sent/a.jpg")};
        for (File file : files) {
            FileUtils.writeByteArrayToFile(file, new byte[100]);
        }
        JSONObject scan = exchange(604, "DESKTOP-1", 605);
        assertEquals(1, count(scan, 206));
        assertEquals(1, count(scan, 202));
        assertEquals(1, count(scan, 203));

        JSONObject clean = exchange(606, "DESKTOP-1", 607);
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
        assertEquals(0, count(clean, 202));
    }

    @Test
    public void strangersAndRejectedDevicesAreRefusedAndAPendingQuestionMakesOthersWait() throws Exception {
        exchange(1001, "STRANGER", 1002);
        exchange(604, "STRANGER", 602);

        askUser("DESKTOP-2");
        exchange(601, "DESKTOP-3", 608);

        answer(R.id.buttonview_disabletoplevel_btn).performClick();
        exchange(0, null, 602);
        // Until the rejection is stored (from a worker thread) the device counts as waiting: 608.
        exchange(601, "DESKTOP-2", 602);
    }
}
