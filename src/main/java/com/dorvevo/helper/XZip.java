package com.dorvevo.helper;

import com.dorvevo.IUnzipProgressSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks book zips. prex is the folder prefix from ZipUtils.getPrexString, "" for none; entry
 * names are taken without it.
 */
public class XZip {

	/**
	 * Stream of the entry prex + fileString. The zip stays open while the stream is read.
	 */
	public static InputStream UpZip(String zipFileString, String fileString, String prex) throws IOException
	{
		ZipFile zipFile = new ZipFile(zipFileString);
		ZipEntry entry = zipFile.getEntry(prex + fileString);
		if (entry == null) {
			zipFile.close();
			throw new IOException("no entry " + prex + fileString + " in " + zipFileString);
		}
		return zipFile.getInputStream(entry);
	}

	/**
	 * Extracts every entry under outPathString with prex cut off, so the book's files land
	 * directly in that folder. Reports sink.OnUnzipProgress(percent, bookid) each time the percent
	 * of entries done changes.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString,
			IUnzipProgressSink sink, int bookid, String prex) throws IOException
	{
		ZipFile zipFile = new ZipFile(zipFileString);
		try {
			File base = new File(outPathString);
			int total = zipFile.size();
			int done = 0;
			int lastPercent = -1;
			byte[] buffer = new byte[4 * 1024];
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName().substring(prex.length());
				File target = new File(base, name);
				if (name.length() > 0) {
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						target.getParentFile().mkdirs();
						InputStream in = zipFile.getInputStream(entry);
						OutputStream out = new FileOutputStream(target);
						try {
							int len;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
						} finally {
							out.close();
							in.close();
						}
					}
				}
				done++;
				int percent = done * 100 / total;
				if (percent != lastPercent) {
					lastPercent = percent;
					sink.OnUnzipProgress(percent, bookid);
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
