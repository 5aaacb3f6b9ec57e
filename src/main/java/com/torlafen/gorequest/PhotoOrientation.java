package com.torlafen.gorequest;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * The EXIF orientation of a photo file, as one of ExifInterface's ORIENTATION_ constants; 0 when
 * the file can't be read.
 */
public class PhotoOrientation {
	private GORequestApp ad;
	private String path;

	public PhotoOrientation(GORequestApp ad, String path) {
		this.ad = ad;
		this.path = path;
	}

	public int getOrientation() {
		try {
			return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (IOException e) {
			ad.GOLog("PhotoOrientation: unable to read " + path + ": " + e.toString());
			return 0;
		}
	}
}
