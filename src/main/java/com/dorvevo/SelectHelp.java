/*
 * An AlertDialog with paged help screens, a row of indicator images, version text and a button
 * that collects a diagnostic log and offers to send it. SystemConfig.appMode picks the layout.
 * init pairs each page of the TrackerScrollLayout with one ImageView. A page swipe or an indicator
 * tap goes through setCurPoint, which keeps exactly one indicator disabled to mark the current
 * page. For the log, OnCaptureLog shows a ProgressHUD and starts a thread. The thread has buildLog
 * write device info, a logcat dump and SystemLog text to the app's external files directory, then
 * opens a share chooser with that file attached.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvevo.progressHud.ProgressHUD;
import com.dorvevo.scroll.OnViewChangeListener;
import com.dorvevo.scroll.TrackerScrollLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelectHelp extends AlertDialog implements OnViewChangeListener, View.OnClickListener  {
	private Button btnBack = null;
	/**
	 * Kept for the package manager, the files directory and starting the chooser.
	 */
	private Context _context;
	
	private TrackerScrollLayout mScrollLayout;
	  
	/**
	 * Number of pages, and so the number of indicators read from llayout.
	 */
	private int mViewCount;
	/**
	 * Index of the page whose indicator is disabled.
	 */
	private int mCurSel;
	private ImageView[] mImageViews;
	
	/**
	 * Non-null while a capture is running. OnCaptureLog ignores clicks until the capture thread
	 * sets it back to null.
	 */
	private ProgressHUD progressHUD;
	
	public SelectHelp(Context context) {
		super(context);
		
		_context = context;
	}

	public SelectHelp(Context context, int theme) {
		super(context, theme);
		
		_context = context;
	}
	
	private void closeDialog() {
		dismiss();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 根据配置文件选择皮肤
		SystemConfig sysConfig = SystemConfig.getInstance();
        // Both layouts need the ScrollLayout, llayout and captureLog ids, because init and the
        // lookup below use them without null checks.
        if(sysConfig.appMode){
    		setContentView(R.layout.slt_help_app);
        }else {
        	setContentView(R.layout.stl_help);
        }
        
        // init reads the views of the layout that was just set, so it must come after
        // setContentView.
        init();
        
        btnBack = (Button)findViewById(R.id.backbutton);
		if(btnBack != null){
			btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					closeDialog();
				}			
			});			
		}
		
		Button btn = (Button)findViewById(R.id.captureLog);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnCaptureLog();
			}			
		});	
		
    }
	
	/**
	 * "logcat -d" dumps the current buffer and exits, so the read loop ends. Each line gets its
	 * newline back. On IOException it returns "", and the report is still built without it.
	 */
	private String captureLog() {
		try {  
			Process p = Runtime.getRuntime().exec("logcat -d");  
			InputStream is = p.getInputStream();
			InputStreamReader fr = new InputStreamReader(is);
			BufferedReader bfr = new BufferedReader(fr);
			String line;
			StringBuilder ret = new StringBuilder();  
			while ((line = bfr.readLine()) != null) {
				ret.append(line + "\n");
			}
			bfr.close();
			p.destroy();
			return ret.toString();  
		} catch (IOException ex) {
			System.err.println(ex);
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Avoids repeating the maker: manufacturer "Maker" with model "Maker Z1" gives "Maker Z1", and
	 * model "Z1" gives "Maker Z1".
	 */
	public String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return model;
	    } else {
	        return manufacturer + " " + model;
	    }
	}
	
	/**
	 * One "label value" line per property, ending with an Internal Version that is always 1.
	 */
	private String sysInfo() {
		StringBuilder ret = new StringBuilder();
		ret.append("Model " + getDeviceName() + "\n");
		ret.append("Board " + android.os.Build.BOARD + "\n");
		ret.append("Device " + android.os.Build.DEVICE + "\n");
		ret.append("Display " + android.os.Build.DISPLAY + "\n");
		ret.append("Release Version " + android.os.Build.VERSION.RELEASE + "\n");
		ret.append("OS Version " + java.lang.System.getProperty("os.version") + "\n");
		ret.append("Internal Version " + 1 + "\n");
		return ret.toString();
	}
	
	/**
	 * The report is assembled in this order: system info, logcat dump, a separator line, then
	 * SystemLog text. It returns true only when the file write completes.
	 */
	private boolean buildLog() {
		StringBuilder str = new StringBuilder();
		boolean success = false; 
		str.append(sysInfo());  
		str.append(captureLog());	
		str.append("------ iCreateApp Internal Log ------\n");
		
		str.append(SystemLog.logString(_context));
		
		Log.v("Help", SystemLog.logString(_context));
		
		try {  
			String FILE_NAME = "iCreateApp.log";
			// The app-specific external directory. OnCaptureLog rebuilds this same path to attach
			// the file, so the two file names must stay equal.
			File file = new File(_context.getExternalFilesDir(null), FILE_NAME);
	        // FileOutputStream truncates any earlier log, and try-with-resources closes it even
	        // when the write throws into the outer catch.
	        try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(str.toString().getBytes());
			}
			success = true;
		} catch (Exception e) {  
			e.printStackTrace();
			success = false;  
		}
		
		return success;
	}
	
	private void OnCaptureLog() {
		if (progressHUD == null) {
			progressHUD = ProgressHUD.show(getContext(), "Please wait for capture log...", true, false, null);
			// The Handler is created on the thread that handles the click, so runnables posted to
			// it run there.
			final Handler handler = new Handler();
			
			final class CaptureLogThread extends Thread {
	            @Override
	            public void run() {
	            	try {
						// This result is discarded, and buildLog runs logcat again for the file.
						captureLog();
						Thread.sleep(1000);

						if (!buildLog()) {
							// Dialogs need the UI thread, so the alert is posted there.
							handler.post(new Runnable() {
								public void run() {
									AlertDialog alertDialog = new AlertDialog.Builder(_context).create();
									alertDialog.setTitle("Capture Log");
									alertDialog.setMessage("Fail to capture log.");
									
									alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// nothing to do
										}
									});
									alertDialog.show();
								}
							});
						}
						
						// Runs whether or not buildLog succeeded, so the share chooser opens in
						// both cases.
						progressHUD.dismiss();
						progressHUD = null;
						
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/plain");  
						Date time = new Date();
						// The subject date is month/day/year in the device's default locale and
						// time zone.
						SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");  
						String extraTitle = "Log file - " + df.format(time);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, extraTitle);  
						emailIntent.putExtra(Intent.EXTRA_TEXT, "Please find the attached log file.");
						
						File file = new File(_context.getExternalFilesDir(null), "iCreateApp.log");
						Uri attachmentUri = Uri.fromFile(file);
						emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
						
						// The chooser lets the user pick which app sends the message with the
						// attachment.
						_context.startActivity(Intent.createChooser(emailIntent, "Send Email") );
						
					} catch (Exception e) {
						e.printStackTrace();
						// Clearing the HUD after an exception lets the next click start a new
						// capture.
						if (progressHUD != null) {
							progressHUD.dismiss();
							progressHUD = null;
						}
					}
					
	            }
	        }
			
			CaptureLogThread thread = new CaptureLogThread();
			thread.start();
		
		}
		
		
	}
	
	@Override
	public void OnViewChange(int view) {
		setCurPoint(view);
	}
	
	@Override
	public void onClick(View v) {
		// The tag set in init holds this indicator's page index.
		int pos = (Integer) v.getTag();
		setCurPoint(pos);
		mScrollLayout.snapToScreen(pos);
	}
	  
	private void init() {
		mScrollLayout = (TrackerScrollLayout) findViewById(R.id.ScrollLayout);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llayout);
		// One indicator per page, so llayout must have at least this many ImageView children.
		mViewCount = mScrollLayout.getChildCount();
		mImageViews = new ImageView[mViewCount];
		for(int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (ImageView) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setOnClickListener(this);
			mImageViews[i].setTag(i);
		}
		mCurSel = 0;
		// A disabled indicator marks the current page, and the first page starts selected.
		mImageViews[mCurSel].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);
		
		TextView help = (TextView)findViewById(R.id.help_version);
		if (help != null) {
			try {
				String versionName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
				int version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
				// For example, versionCode 12 and versionName "1.4" display "V: 12.1.4".
				String ver = String.format("V: %d.%s", version, versionName);
				help.setText(ver);
			} catch (Exception e) {
				
			}

		}
		SystemConfig sysConfig = SystemConfig.getInstance();
        if(sysConfig.appMode){
        	TextView copyright = (TextView) findViewById(R.id.help_copyright);
			if (copyright != null) {
				copyright.setText(sysConfig.localAppCopyright);
			}
        }
		
	}
	  
	private void setCurPoint(int index) {
		// Out-of-range or already-current indexes change nothing. With 3 pages, index 3 is
		// ignored.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);
		mCurSel = index;
	}
}
