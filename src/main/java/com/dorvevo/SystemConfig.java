/*
 * A process-wide configuration holder. The constructor stores the context, publishes itself as the
 * static instance behind getInstance, and calls load. load scans the private file "sysconfig" for
 * an internalVersion element and calls save to rewrite the file whenever the stored version
 * differs or cannot be read. The remaining public fields are plain state for other code. The
 * static helpers build external-storage paths, show a simple alert and delete directory trees.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SystemConfig  {
	private final String TAG = "SystemConfig";
	private static SystemConfig instance;
	public boolean appMode = false;
	public boolean smallScreen = false;
	public boolean isTrial = true;
	public boolean showUpdateError = false;
	
	public Context mainContext;
	public DisplayMetrics displayMetrics;
	public String localAppCopyright;
	
	public SystemConfig(Context context){
		mainContext = context;
		// Set before load so getInstance works during and after construction; a later constructor
		// call replaces it.
		instance = this;
		load();
	}
	
	public final int internalVersion = 1;
	
	private void load(){
		int loadedVersion = 0;
		try (FileInputStream in = mainContext.openFileInput("sysconfig")) {
		    XmlPullParser parser = Xml.newPullParser();  //由android.util.Xml创建一个XmlPullParser实例
		    parser.setInput(in, "UTF-8");               //设置输入流 并指明编码方式
		    
		    int eventType = parser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	Log.d(TAG, "eventType="+eventType);
		    	switch (eventType) {
		    	case XmlPullParser.START_TAG:
		    	     	String name = parser.getName();
		    	     	 if ("internalVersion".equals(name)){
		    	     		// A missing element leaves loadedVersion at 0, and a read or parse
		    	     		// failure goes to the catch, so either case leads to save.
		    	     		loadedVersion = Integer.parseInt(parser.nextText());
		    	     	 }
		    	         break;
		    	default:
		    	         break;
		    	}
		    	eventType = parser.next();
		    }
		}catch(Exception e){
			Log.v(TAG, "Fail to load system config");
		}
		// Rewrite the config when it is missing or from another version
		if(loadedVersion!=internalVersion){
			save();
		}
	}
	
	
	/**
	 * Writes only a config element holding the version, e.g. internalVersion with text "1".
	 */
	private void save(){
		try{
			//create xml
			FileOutputStream out = mainContext.openFileOutput("sysconfig", Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
	        serializer.setOutput(out, "UTF-8");             // 设置XmlSerializer的编码和输出参数
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag(null, "config");
		        serializer.startTag(null, "internalVersion");
		        serializer.text(String.format("%d",internalVersion));
		        serializer.endTag(null, "internalVersion");
	        
	        serializer.endTag(null, "config");
	        serializer.endDocument();
	        out.close();
	   
		}catch(Exception e){
			Log.v(TAG, "Fail to save system config");
		}
	}
	
	
	/**
	 * Calls getInstance, so a SystemConfig must already have been constructed or this throws a
	 * NullPointerException.
	 */
	public String mediaPath() {
		return Environment.getExternalStorageDirectory().getPath()+"/"+getInstance().mainContext.getPackageName()+"/.nomedia/";
	}
	
	public String mediaRoot() {
		return Environment.getExternalStorageDirectory().getPath()+"/"+getInstance().mainContext.getPackageName();
	}
	
	public String zipRoot() {
		return Environment.getExternalStorageDirectory().getPath()+"/"+"offlinebooks"+"/"+"zips"+"/";
	}
	
	public static SystemConfig getInstance(){
		return instance;
	}

	public static void popMessage(Context ctx, String val) {
    	AlertDialog dlg = (new AlertDialog.Builder(ctx)).create();
		dlg.setMessage(val);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setTitle(R.string.app_name);
		dlg.show();
    }

	/**
	 * Deletes children depth first and returns whether dir itself was removed. A missing dir falls
	 * through to delete and yields false; a dir whose listing returns null yields true without
	 * deleting anything.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files == null) {
				return true;
			}
			
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {

					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}

		return dir.delete();
	}
	
	
}
