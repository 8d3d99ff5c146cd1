/*
 * Keeps an append-only text log in the app's private file "log.txt". append writes a timestamp,
 * the message and a newline; logString reads the whole file back line by line.
 */
package com.dorvevo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemLog {
	
	/**
	 * Returns an empty string when the file is missing or unreadable; each line is re-terminated
	 * with a newline.
	 */
	static public String logString(Context ctx){
		try (FileInputStream fis = ctx.openFileInput("log.txt")) {
			StringBuilder ret = new StringBuilder();
			
			InputStreamReader isr = new InputStreamReader(fis);
			
			BufferedReader br = new BufferedReader(isr);
			while(true) {
				String text = br.readLine();
				if(text!= null) {
					ret.append(text+"\n");
				}else{
					break;
				}
			}
			return ret.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
	}
	
	static public void append(Context ctx,String str){
		try {
			
			Date now = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss ");
			String head = formatter.format(now) ;
			
			String linebreak = "\n";
			
			// MODE_APPEND keeps earlier entries; any write failure is silently dropped.
			FileOutputStream fos = ctx.openFileOutput("log.txt", Context.MODE_APPEND);
			fos.write(head.getBytes());
			fos.write(str.getBytes());
			fos.write(linebreak.getBytes());
			fos.close();

		} catch (Exception e) {
		}
	}
}
