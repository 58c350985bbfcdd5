package com.galtalor.Tiles.MobileSync;

/**
 * Module request of a SyncMessage ("ModuleRequest"). None is never written.
 */
public enum MessageType
{
	None(0),
	ShowMessage(1);

	public final int code;

	MessageType(int code)
	{
		this.code = code;
	}

	/**
	 * Returns null for a code with no entry.
	 */
	public static MessageType fromCode(int code)
	{
		for (MessageType type : values())
		{
			if (type.code == code)
				return type;
		}
		return null;
	}
}
