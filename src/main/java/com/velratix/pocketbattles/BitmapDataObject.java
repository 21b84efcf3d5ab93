package com.velratix.pocketbattles;

import java.io.Serializable;

/**
 * DataObject class used for Serialization/Deserialization of Bitmap.
 */
public class BitmapDataObject
implements Serializable {
	
	/**
	 * Serialization id.
	 */
	private static final long serialVersionUID = -6726737985903075564L;
	/**
	 * Compressed PNG bytes of one Bitmap, since Bitmap itself is not Serializable.
	 */
	public byte[] imageByteArray;
}
