package com.galtalor.Tiles.MobileSync;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the wire codecs: one JSON object as UTF-8 bytes and back.
 */
public class JsonCodec
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public JsonCodec()
	{
	}

	protected byte[] serialize(JSONObject json)
	{
		return json.toString().getBytes(UTF8);
	}

	/**
	 * Returns null for null or empty input and for bytes that are not one JSON object. Trailing
	 * NULs (an unfilled receive buffer) are left out.
	 */
	protected JSONObject parse(byte[] bytes)
	{
		if (bytes == null)
			return null;

		int length = bytes.length;
		while (length > 0 && bytes[length - 1] == 0)
			length--;

		if (length == 0)
			return null;

		try
		{
			return new JSONObject(new String(bytes, 0, length, UTF8));
		}
		catch (JSONException e)
		{
			return null;
		}
	}
}
