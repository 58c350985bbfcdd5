/*
 * Checks MessageCodec in both directions. encode turns a NetworkMessage and its SubResult tree
 * into UTF-8 JSON with short keys, and decode parses bytes back, or yields null when the input is
 * not a usable JSON object. Each test either encodes a message and reads the JSON with org.json,
 * or decodes hand-written JSON and checks the type, device fields and channels it gets.
 */
package com.telrodor.simplitecapp.coupling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

    private final MessageCodec codec = new MessageCodec();

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void couplingMessageEncodesToShortKeysAndDecodesBack() throws Exception {
        NetworkMessage message = new NetworkMessage();
        message.type = MessageType.REQUESTCHECK;
        message.deviceId = "desk-1";
        message.deviceName = "Desk PC";
        message.subResult = new SubResult();
        SubResult cache = new SubResult();
        cache.setChannel(FeatureId.CACHE);
        message.subResult.addChild(cache);
        SubResult downloads = new SubResult();
        downloads.setChannel(FeatureId.DOWNLOADS);
        message.subResult.addChild(downloads);

        byte[] bytes = codec.encode(message);

        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // REQUESTCHECK goes out as mt 604. The device id, name and children use the keys did, dn
        // and subrsts, and each child carries its channel as chid, which is 201 for CACHE.
        assertEquals(604, json.getInt("mt"));
        assertEquals("desk-1", json.getString("did"));
        assertEquals("Desk PC", json.getString("dn"));
        JSONArray subrsts = json.getJSONArray("subrsts");
        assertEquals(2, subrsts.length());
        assertEquals(201, subrsts.getJSONObject(0).getInt("chid"));

        NetworkMessage decoded = codec.decode(bytes);
        assertEquals(MessageType.REQUESTCHECK, decoded.getType());
        assertEquals("desk-1", decoded.getDeviceId());
        assertEquals("Desk PC", decoded.deviceName);
        // Children come back in the order they were sent.
        assertEquals(2, decoded.subResult.getChildren().size());
        assertEquals(FeatureId.CACHE, decoded.subResult.getChildren().get(0).getChannel());
        assertEquals(FeatureId.DOWNLOADS, decoded.subResult.getChildren().get(1).getChannel());
    }

    @Test
    public void badInputDecodesToNull() {
        // In order: null, no bytes, sixteen zero bytes, text that is not JSON, a JSON array, a
        // non-numeric mt, and a subrsts element that is not an object all give null.
        assertNull(codec.decode(null));
        assertNull(codec.decode(new byte[0]));
        assertNull(codec.decode(new byte[16]));
        assertNull(codec.decode(utf8("not json")));
        assertNull(codec.decode(utf8("[1,2]")));
        assertNull(codec.decode(utf8("{\"mt\":\"abc\"}")));
        assertNull(codec.decode(utf8("{\"mt\":604,\"subrsts\":[5]}")));
    }

    @Test
    public void unknownOrMissingTypeAndTrailingNuls() {
        // An unknown mt still yields a message, with a null type; a missing mt gives NONEFORMULTI.
        assertNull(codec.decode(utf8("{\"mt\":999}")).getType());
        assertEquals(MessageType.NONEFORMULTI, codec.decode(utf8("{\"did\":\"x\"}")).getType());

        // A receive buffer padded with NULs still decodes.
        byte[] padded = Arrays.copyOf(utf8("{\"mt\":1001,\"did\":\"p\"}"), 64);
        NetworkMessage message = codec.decode(padded);
        assertEquals(MessageType.REQUESTIDENTIFICATION, message.getType());
        assertEquals("p", message.getDeviceId());
    }

    @Test
    public void checkAndSolveWithoutSubResultsMeanAllOfStorage() {
        // A check (604) or solve (606) with no subrsts gets a STORAGECLEANER subResult; a 601 gets
        // none.
        assertEquals(FeatureId.STORAGECLEANER, codec.decode(utf8("{\"mt\":604,\"did\":\"p\"}")).subResult.getChannel());
        assertEquals(FeatureId.STORAGECLEANER, codec.decode(utf8("{\"mt\":606,\"did\":\"p\"}")).subResult.getChannel());
        assertNull(codec.decode(utf8("{\"mt\":601,\"did\":\"p\"}")).subResult);

        // A storage cleaner entry sets the parent channel and ends the list.
        NetworkMessage message = codec.decode(utf8("{\"mt\":606,\"subrsts\":[{\"chid\":203},{\"chid\":200},{\"chid\":202}]}"));
        assertEquals(FeatureId.STORAGECLEANER, message.subResult.getChannel());
        assertEquals(1, message.subResult.getChildren().size());
        assertEquals(FeatureId.WHATSAPP, message.subResult.getChildren().get(0).getChannel());
    }

    @Test
    public void scanResultKeepsSizesAbove2GiBAndLeavesOutZeros() throws Exception {
        NetworkMessage message = new NetworkMessage();
        message.type = MessageType.DELIVERSCANRESULTS;
        message.subResult = new SubResult();
        message.subResult.setChannel(FeatureId.STORAGECLEANER);
        message.subResult.setRestoreCount(85);
        SubResult waste = new SubResult();
        waste.setChannel(FeatureId.WASTE);
        waste.setIssueCount(3);
        // 3 GiB is 3221225472, above the int maximum of 2147483647, so it only comes through
        // intact as a long.
        waste.setRestoreCount(3L * 1024 * 1024 * 1024);
        message.subResult.addChild(waste);
        SubResult empty = new SubResult();
        empty.setChannel(FeatureId.CACHE);
        message.subResult.addChild(empty);

        JSONObject json = new JSONObject(new String(codec.encode(message), StandardCharsets.UTF_8));

        assertEquals(605, json.getInt("mt"));
        assertEquals(85, json.getInt("rstcnt"));
        JSONArray subrsts = json.getJSONArray("subrsts");
        // The parent's channel leads the list as a bare entry, followed by the children in order.
        // Zero counts are left out, so the empty CACHE child is reduced to its chid.
        assertEquals("{\"chid\":200}", subrsts.getJSONObject(0).toString());
        assertEquals(3, subrsts.getJSONObject(1).getInt("isscnt"));
        // The child's restore count is written under issval, next to its issue count under isscnt.
        assertEquals(3221225472L, subrsts.getJSONObject(1).getLong("issval"));
        assertEquals("{\"chid\":201}", subrsts.getJSONObject(2).toString());
    }
}
