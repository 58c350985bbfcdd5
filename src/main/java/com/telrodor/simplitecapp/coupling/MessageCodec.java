/*
 * Converts a NetworkMessage to and from a JSON object with short keys, using JsonCodec's serialize
 * and parse for the byte form. Encoding writes the type, the device fields and the top-level
 * SubResult's levels into the root object. It then puts the top-level channel, followed by one
 * object per child, into the "subrsts" array. Decoding reads back only the type, device id, device
 * name and each array entry's channel.
 */
package com.telrodor.simplitecapp.coupling;

import com.galtalor.Tiles.MobileSync.JsonCodec;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCodec extends JsonCodec {

    public MessageCodec() {}

    public byte[] encode(NetworkMessage message) {
        JSONObject json = new JSONObject();
        try {
            // The two NONE placeholder types are left out, so a decoder keeps NetworkMessage's
            // default type; empty strings are left out as well.
            if(message.type != null && message.type != MessageType.NONEFORMULTI && message.type != MessageType.NONEFORUNI) json.put("mt", message.type.getValue());
            if(message.deviceId != null && !message.deviceId.isEmpty()) json.put("did", message.deviceId);
            if(message.deviceName != null && !message.deviceName.isEmpty()) json.put("dn", message.deviceName);
            if(message.deviceType != null && !message.deviceType.isEmpty()) json.put("dt", message.deviceType);

            if(message.subResult != null) {

                int p = message.subResult.getStorageLevel();
                int l = message.subResult.getRestoreLevel();
                long c = message.subResult.getRestoreCount();

                // Only negatives are skipped here, so a fresh SubResult still encodes stlvl 0,
                // rstlvl 1 and rstcnt 0.
                if(p >= 0) json.put("stlvl", p);
                if(l >= 0) json.put("rstlvl", l);
                if(c >= 0) json.put("rstcnt", c);

                JSONArray children = new JSONArray();

                // The parent's own channel goes first in the array; getChannelId gives -1 when no
                // channel is set, and then this entry is left out.
                if(message.subResult.getChannelId() >= 0) {
                    JSONObject feature = new JSONObject();
                    feature.put("chid", message.subResult.getChannelId());
                    children.put(feature);
                }

                List<SubResult> results = message.subResult.getChildren();
                if(results != null) {
                    for(SubResult sr : results) {
                        JSONObject feature = new JSONObject();

                        int chid = sr.getChannelId();
                        int isscnt = sr.getIssueCount();
                        long isslvl = sr.getRestoreCount();

                        // Child fields are written only when positive, so a child with no channel
                        // and zero counts becomes an empty object; the restore count goes out
                        // under "issval".
                        if(chid > 0) feature.put("chid", chid);
                        if(isscnt > 0) feature.put("isscnt", isscnt);
                        if(isslvl > 0) feature.put("issval", isslvl);

                        children.put(feature);
                    }
                }

                json.put("subrsts", children);
            }

        } catch (JSONException e) {
            // On a JSON error the exception is printed, and whatever was put so far is still
            // serialized.
            e.printStackTrace();
        }

        return serialize(json);
    }

    public NetworkMessage decode(byte[] buffer) {
        NetworkMessage message = null;

        JSONObject json = parse(buffer);
        if(json != null) {
            message = new NetworkMessage();

            try {
                // A missing "mt" leaves the default NONEFORMULTI; a code with no MessageType match
                // sets null.
                if (json.has("mt")) {
                    message.type = MessageType.fromValue(json.getInt("mt"));
                }

                if (json.has("did")) {
                    message.deviceId = json.getString("did");
                }
                if (json.has("dn")) {
                    message.deviceName = json.getString("dn");
                }

                if (json.has("subrsts")) {
                    message.subResult = new SubResult();

                    JSONArray features = json.getJSONArray("subrsts");
                    if (features != null && features.length() > 0) {

                        for (int i = 0; i < features.length(); i++) {
                            JSONObject f = features.getJSONObject(i);
                            if (f != null) {
                                SubResult s = new SubResult();
                                if (f.has("chid")) {
                                    // Example: entries [{"chid":200},{"chid":201}] set the
                                    // top-level channel to STORAGECLEANER and stop, so the 201
                                    // entry is not read; an unknown code leaves the child's
                                    // channel null.
                                    FeatureId chid = FeatureId.fromValue(f.getInt("chid"));
                                    if(chid == FeatureId.STORAGECLEANER) {// parse storage level info
                                        message.subResult.setChannel(chid);
                                        break;
                                    } else {
                                        s.setChannel(chid);
                                    }
                                }
                                message.subResult.addChild(s);
                            }
                        }
                    }
                }
                else if(message.type != null && (message.type == MessageType.REQUESTCHECK || message.type == MessageType.REQUESTSOLVE)) {// Check or Solve request without subrsts means all of storage
                    // A check or solve request without "subrsts" gets a result whose channel is
                    // STORAGECLEANER, the same as an explicit 200 entry.
                    message.subResult = new SubResult();
                    message.subResult.setChannel(FeatureId.STORAGECLEANER);
                }

            } catch (JSONException e) {
                // A wrongly typed value, such as a non-numeric "mt", discards the whole message
                // rather than returning it half filled.
                e.printStackTrace();
                message = null;
            }
        }

        return message;
    }

}
