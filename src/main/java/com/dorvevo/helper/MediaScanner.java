package com.dorvevo.helper;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the system media scanner to index one file, so it shows up over MTP and in media apps.
 */
public class MediaScanner {
	private Context context;

	public MediaScanner(Context context) {
		this.context = context;
	}

	/**
	 * A null mimeType lets the scanner guess the type from the file extension.
	 */
	public void scanFile(String path, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { path },
				new String[] { mimeType }, null);
	}
}
