/*
 * Converts SyncMessage objects to and from JSON bytes through the serialize and parse helpers
 * inherited from JsonCodec. encode writes only the fields that carry a value and nests the request
 * fields under a SyncRequest key. decode reads whichever keys are present and leaves the rest at
 * their Java defaults.
 */
package com.galtalor.Tiles.MobileSync;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMessageCodec extends JsonCodec
{
	public byte[] encode(SyncMessage token)
	{
		JSONObject message = new JSONObject();
		
		try
		{
			// Null and None are both left out, so a decoded message without this key has a null
			// moduleRequest, not None.
			if (token.moduleRequest != null && token.moduleRequest != MessageType.None)
				message.put("ModuleRequest" , token.moduleRequest.code);
			
			if (token.messageHeader != null && token.messageHeader.isEmpty() == false)
				message.put("MessageHeader" , token.messageHeader);
				
			if (token.message != null && token.message.isEmpty() == false)
				message.put("Message" , token.message);

			if (token.moduleIdentificator != null && token.moduleIdentificator.isEmpty() == false)
				message.put("ModuleIdentificator" , token.moduleIdentificator);
			
			JSONObject request = new JSONObject();
			
			// msgType 0 is treated as unset and omitted; decoding then yields 0, the int default.
			if (token.syncRequest != null && token.syncRequest.msgType != 0)
				request.put("MsgType" , token.syncRequest.msgType);
			
			// shareData is decoded again from its own UTF-8 bytes before it is stored.
			if (token.syncRequest != null && token.syncRequest.shareData != null && token.syncRequest.shareData.isEmpty() == false)
				request.put("ShareData" , new String(token.syncRequest.shareData.getBytes("UTF-8") , "UTF-8"));
			
			if (token.syncRequest != null && token.syncRequest.share != null && token.syncRequest.share.isEmpty() == false)
				request.put("Share" , new String(token.syncRequest.share.getBytes("UTF-8") , "UTF-8"));
			
			if (token.syncRequest != null && token.syncRequest.deviceId != null && token.syncRequest.deviceId.isEmpty() == false)
				request.put("DeviceID" , token.syncRequest.deviceId);
				
			if (token.syncRequest != null && token.syncRequest.deviceName != null && token.syncRequest.deviceName.isEmpty() == false)
				request.put("DeviceName" , token.syncRequest.deviceName);
				
			if (token.syncRequest != null && token.syncRequest.deviceIp != null && token.syncRequest.deviceIp.isEmpty() == false)
				request.put("DeviceIP" , token.syncRequest.deviceIp);
			
			// The nested object is added only if at least one field went into it; for example, a
			// request with msgType 0 and all strings empty produces no SyncRequest key.
			if (request.length() > 0)
				message.put("SyncRequest" , request);
		}
		catch (JSONException e)
		{
			// A failure here is only logged, and the keys already added are still serialized.
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return serialize(message);
	}
	
	public SyncMessage decode(byte[] packet)
	{
		// Stays null when parse gives no object, so callers must handle a null result.
		SyncMessage token = null;
		JSONObject message = parse(packet);
		
		if (message != null)
		{
			token = new SyncMessage();
			
			try
			{
				// Each key is optional; a key that is absent leaves its field null, or 0 for
				// msgType.
				if (message.has("ModuleRequest") == true)
				{
					token.moduleRequest = MessageType.fromCode(message.getInt("ModuleRequest"));  
				}
				
				if (message.has("MessageHeader") == true)
				{
					token.messageHeader = message.getString("MessageHeader");
				}
				
				if (message.has("Message") == true)
				{
					token.message = message.getString("Message");
				}
				
				if (message.has("ModuleIdentificator") == true)
				{
					token.moduleIdentificator = message.getString("ModuleIdentificator");
				}
				
				if (message.has("SyncRequest") == true)
				{
					token.syncRequest = new SyncRequest();
					JSONObject request = message.getJSONObject("SyncRequest");
					
					if (request.has("MsgType") == true)
						token.syncRequest.msgType = request.getInt("MsgType");
					
					if (request.has("DeviceID") == true)
						token.syncRequest.deviceId = request.getString("DeviceID");
					
					if (request.has("DeviceIP") == true)
						token.syncRequest.deviceIp = request.getString("DeviceIP");
					
					if (request.has("ShareData") == true)
						token.syncRequest.shareData = request.getString("ShareData");
					
					if (request.has("Share") == true)
						token.syncRequest.share = request.getString("Share");
					
					if (request.has("DeviceID") == true)
						token.syncRequest.deviceId = request.getString("DeviceID");
					
					if (request.has("DeviceName") == true)
						token.syncRequest.deviceName = request.getString("DeviceName");
				}
			}
			catch (JSONException e)
			{
				// A type mismatch, such as a MsgType that is not an integer, discards the partly
				// filled message and returns null.
				e.printStackTrace();
				token = null;
			}
		}
		
		return token;
	}
}
