package com.galtalor.Tiles.MobileSync;

/**
 * Kind of a queued media file (FileInfo.state). The code is what a FileInfo parcel carries.
 */
public enum MediaType
{
	None(0),
	Picture(1),
	Video(2),
	Music(3);

	public final int code;

	MediaType(int code)
	{
		this.code = code;
	}

	/**
	 * Returns null for a code with no entry.
	 */
	public static MediaType fromCode(int code)
	{
		for (MediaType type : values())
		{
			if (type.code == code)
				return type;
		}
		return null;
	}
}
