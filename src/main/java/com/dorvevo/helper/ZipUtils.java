package com.dorvevo.helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entry names of a book zip. A book may be zipped with or without a top folder, so
 * names are given relative to the folder all entries share.
 */
public class ZipUtils {

	/**
	 * Names of the file entries with the shared prefix cut off, e.g. "mybook/data/pages.xml"
	 * gives "data/pages.xml", as the templates name them. Folder entries are left out.
	 */
	public static ArrayList<String> getEntriesNames(File zipFile) throws IOException
	{
		ArrayList<String> names = new ArrayList<String>();
		String prex = getPrexString(zipFile);
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					names.add(entry.getName().substring(prex.length()));
				}
			}
		} finally {
			zf.close();
		}
		return names;
	}

	/**
	 * The folder prefix, ending with "/", that every entry name starts with, e.g. "mybook/".
	 * Returns "" when the entries share no folder or the zip cannot be read.
	 */
	public static String getPrexString(File zipFile)
	{
		String prex = null;
		try {
			ZipFile zf = new ZipFile(zipFile);
			try {
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (prex == null) {
						prex = name;
					} else {
						int i = 0;
						while (i < prex.length() && i < name.length()
								&& prex.charAt(i) == name.charAt(i)) {
							i++;
						}
						prex = prex.substring(0, i);
					}
				}
			} finally {
				zf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (prex == null) {
			return "";
		}
		// Cut back to a whole folder name, so "a/page1.jpg" and "a/page2.jpg" give "a/", not
		// "a/page".
		return prex.substring(0, prex.lastIndexOf('/') + 1);
	}
}
