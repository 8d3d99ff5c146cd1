package com.dorvevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjHistory;
import com.dorvevo.helper.MediaScanner;
import com.dorvevo.helper.filehelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own sink for the dialogs it opens, so their callbacks (OnBookItemClick,
 * OnUrlClick, OnNewBookDownloadStart and others) land back here and act on webView and editText.
 */
public class Browser extends Activity implements GestureDetector.OnGestureListener, ISelectDialogSink, IBrowserViewSink,IFavListViewSink {
	ImageView libBrowser = null;
	ImageView allbook = null;
	ImageView imgAdd = null;
	ImageView imgReload = null;
	ImageView imgGoback = null;
	ImageView imgGoForward = null;
	ImageView imgFav = null;
	/**
	 * These are the only two message codes m_hHandler acts on; any other what value falls through
	 * the switch and is ignored.
	 */
	private static final int MSG_PROGRESS = 0;//进度信息
	private static final int NEW_URL = 10;//网址信息

	AdvancedAutoCompleteTextView editText = null;
	CustomWebView webView = null;
	private AutoCompleteAdapter autoCompleteAdapter;
	/**
	 * Holds the last address routed through shouldOverrideUrlLoading; init puts it in the address
	 * bar.
	 */
	String szUrlString = "";
	ProgressBar progress = null;
	final Activity context = this;
	ProgressDialog dialog = null;
	DBManager mgr = null;
	/**
	 * m_bThreadWorking is the loop condition shared by every progress poller that loadUrl starts.
	 * Clearing it (page finish, error, stop button, destroy) ends them all within about one 100 ms
	 * sleep. The reload button also reads it to choose between stop and reload.
	 */
	Thread m_tThread = null;
	boolean m_bThreadWorking = false;
	boolean m_bSavaThreadWoring = false;
	boolean m_bNewpageComplete = true;
	private Display display;
	/**
	 * Shorter screen side in pixels plus 50. Below 600 the device is treated as compact: dialogs
	 * fill the display, the address text is smaller, and favourites are hidden in portrait.
	 */
	private int minlen;
	SelectAllBook dialogAllBook = null;
	SelectDialog dialogAddBook = null;
	SelectFav dialogFav = null;
	private GestureDetector mGestureDetector;
	/**
	 * Integer ratio of screen dpi to 160, used to scale popup offsets. Because of integer
	 * division, 480 dpi gives 3 and 240 dpi gives 1.
	 */
	private int rate_ppi2px;
	InredisChromeClient inredisChromeClient = null;
	private int m_HttpdPort = 8008;
	/**
	 * The handler is built while the activity is constructed on the main thread. Its messages
	 * therefore run there, so background threads reach the views only through it.
	 */
	Handler m_hHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// The current progress is read from the web view itself rather than from the
				// message, which is why the poller sends zero arguments.
				progress.setProgress(webView.getProgress());
				break;
			case NEW_URL:
				// obj is the address string that addHistory accepted; it becomes a new
				// autocomplete suggestion. autoCompleteAdapter must already exist, and it does so
				// only after getHistorys ran with a non-null mgr.
				autoCompleteAdapter.AddItem((String) msg.obj);
				break;	
			}
		}
	};
    /**
     * Path of the readme file that makeBookDir's worker writes and then hands to the media
     * scanner.
     */
    String szFile = SystemConfig.getInstance().zipRoot()+"readme.txt";
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Window features must be requested before setContentView, which the branches below call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		requestWindowFeature(Window.FEATURE_PROGRESS);  
		mgr = DBManager.getInstance();
		// Layout choice: in app mode, exactly one book that is local and has an empty IAPItemID
		// gets the single-book layout. Any other app-mode case gets browser_app, and non-app mode
		// gets browser.
		if (SystemConfig.getInstance().appMode) {
			if (mgr.queryBooks(0).size() == 1) {
				ObjBook book = mgr.queryBooks(0).get(0);
				if (!book.isRemoteBook && book.IAPItemID.length() == 0)
					setContentView(R.layout.browser_app_single);
				else
					setContentView(R.layout.browser_app);
			} else
				setContentView(R.layout.browser_app);
		} else {
			setContentView(R.layout.browser);
		}
		// Runs on its own thread, so onCreate does not wait for the book folder to exist.
		makeBookDir();
        System.out.println("on browser");
		display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Example: a 1080x1920 screen gives 1080, then 1130 after the +50 below, so it is not
		// compact.
		minlen = (displayMetrics.widthPixels>displayMetrics.heightPixels)?displayMetrics.heightPixels:displayMetrics.widthPixels;
        System.out.println("width = "+display.getWidth()+" x height ="+display.getHeight() );
		minlen+=50;
		rate_ppi2px = displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		// init looks views up by id, so it must follow setContentView.
		init();
		Bundle data = getIntent().getExtras();
		// May be null when the intent carries no ObjBook. The app-mode branch below dereferences
		// it whenever book_id is nonzero, so callers must supply it in that case.
		ObjBook book = (ObjBook)getIntent().getSerializableExtra("ObjBook");
		if (data != null) {
			// Bundle.getInt returns 0 for a missing key. An intent with extras but no "port"
			// therefore leaves the port at 0, and a missing "book_id" selects the open_url path.
			m_HttpdPort=data.getInt("port");
			int nBookId = data.getInt("book_id");
			if (nBookId != 0)
				if (SystemConfig.getInstance().appMode) {
					if (book.isRemoteBook)
						webView.loadUrl("http://127.0.0.1:"+m_HttpdPort+SystemConfig.getInstance().mediaPath() + nBookId + "/html5.html");	
					else
					{
						String url;
						// Below API 18, local books are addressed under /android_asset/LocalBook.
						// From 18 on, they are addressed under the localcache folder of the media
						// path.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) 
						     url = "http://127.0.0.1:"+m_HttpdPort+"/android_asset/LocalBook/" + nBookId
							+ "/html5.html";
						else
							url = "http://127.0.0.1:"+m_HttpdPort+SystemConfig.getInstance().mediaPath()+"localcache/LocalBook/" + nBookId
							+ "/html5.html";
						webView.loadUrl(url);	
					}
				}
				else {
					String url = "http://127.0.0.1:"+m_HttpdPort+SystemConfig.getInstance().mediaPath() + nBookId + "/html5.html";
					Log.v("Browser", "load url " + url);
					webView.loadUrl(url);
				}
			else {
				String openUrlString = data.getString("open_url");
				// The address is trimmed and parsed only to check its scheme. It is loaded unless
				// that scheme is javascript in any letter case, and a null open_url loads nothing.
				if (openUrlString != null
						&& !"javascript".equalsIgnoreCase(Uri.parse(openUrlString.trim()).getScheme()))
					webView.loadUrl(openUrlString);
			}
		}
	}

	/**
	 * A reduced setup with JavaScript on, window-progress reporting scaled by 1000 and load errors
	 * only logged, followed by the same toolbar wiring; onCreate calls init instead.
	 */
	@SuppressWarnings("deprecation")
	private void initTest() {
		webView = new CustomWebView(this);
		LinearLayout webViewHost = (LinearLayout) findViewById(R.id.webViewHost);
		webView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT));
		webViewHost.addView(webView);
		progress = (ProgressBar) findViewById(R.id.progress);
		editText = (AdvancedAutoCompleteTextView) findViewById(R.id.tv);
		imgFav = (ImageView)findViewById(R.id.fav);
		progress.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		final Browser browser = this;
		webView.setWebChromeClient(new WebChromeClient() {  
		       public void onProgressChanged(WebView view, int progress) {       
		               browser.setProgress(progress * 1000);   
		           }   
		   });  

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.v("Browser", "web loading failed " + description);
			}
			
		});
		addMenuTouchEvent();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// The web view is created in code and added to the webViewHost container, so the layout
		// only needs that container.
		webView = new CustomWebView(this);
		LinearLayout webViewHost = (LinearLayout) findViewById(R.id.webViewHost);
		webView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT));
		webViewHost.addView(webView);
		progress = (ProgressBar) findViewById(R.id.progress);
		editText = (AdvancedAutoCompleteTextView) findViewById(R.id.tv);
		imgFav = (ImageView)findViewById(R.id.fav);
		progress.setVisibility(View.GONE);
		// Compact devices in portrait hide the favourites button; onConfigurationChanged repeats
		// this test after rotation.
		if(minlen < 600 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			imgFav.setVisibility(View.GONE);
		}
		// Kept in a field so the back key can call Stop on it.
		inredisChromeClient =new InredisChromeClient(this);
		webView.setWebViewClient(new WebViewClient() {
			/* 应用模式下外部 http 链接交给系统浏览器打开 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (SystemConfig.getInstance().appMode
						&& (url != null && url.startsWith("http://")) && !url.startsWith("http://localhost")
						&& !url.startsWith("http://127.0.0.1"))
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				else {
					// Otherwise the address is loaded by hand and a progress poller starts.
					// Returning true below tells the web view that the navigation is already
					// handled in both branches.
					m_bThreadWorking = true;
					progress.setProgress(0);
					view.loadUrl(url);
					loadUrl(url);
					szUrlString = url;
				}
				return true;
			}

			// Each page start launches another poller through loadUrl, even when
			// shouldOverrideUrlLoading already launched one; all of them share the flag and stop
			// together.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				System.out.println("onPage Started");
				editText.setText(url);
				progress.setProgress(0);
				progress.setVisibility(View.VISIBLE);
				m_bThreadWorking = true;
				loadUrl(url);
				imgReload.setImageResource(R.drawable.stop);
			}

			// Clearing the flag ends the pollers. The finished address is then saved to history
			// off the main thread, and the stop icon reverts to refresh.
			public void onPageFinished(WebView view, String url) {
				m_bThreadWorking = false;
				editText.setText(url);
				progress.setProgress(0);
				progress.setVisibility(View.GONE);
				m_bSavaThreadWoring = true;
				saveUrl(url); //更新历史,并放入数据库中
				imgReload.setImageResource(R.drawable.ref);				
			}

			// A failed load clears the flags so the poller stops, and resets the bar to zero.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				m_bThreadWorking = false;
				m_bSavaThreadWoring = false;
				progress.setProgress(0);
			}
		});

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);// 支持JavaScript
		settings.setAppCacheEnabled(false); 
		// File URLs may be opened. From API 16, where these settings exist, pages loaded from file
		// URLs get no further file or cross-origin access.
		settings.setAllowFileAccess(true);// 设置允许访问文件数据
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		settings.setSupportZoom(true);// 支持缩放
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setUseWideViewPort(true);// 将图片调整到适合webView的大小
		settings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
		settings.setBuiltInZoomControls(true);// 是否显示缩放按钮，默认false
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Below KitKat the database path is set explicitly to the app's databases folder under
		// /data/data.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			webView.getSettings().setDatabasePath(
					"/data/data/" + webView.getContext().getPackageName()
							+ "/databases/");

		webView.setWebChromeClient(inredisChromeClient);
		// Built with this activity as listener; every gesture callback below returns false.
		mGestureDetector = new GestureDetector(this);
		if (szUrlString != "")
			webView.loadUrl(szUrlString);
		// On first creation szUrlString is still empty, so the bar starts blank unless
		// onPageStarted fills it.
		editText.setText(szUrlString);	
		System.out.println(editText.getText().toString());
		// Wires the address bar and toolbar; it needs editText and imgFav looked up above.
		addMenuTouchEvent();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads nothing itself: it only starts a daemon thread that sleeps 100 ms and then posts
	 * MSG_PROGRESS, for as long as m_bThreadWorking stays true. Because the sleep comes first, at
	 * most one extra message follows a clear. An interrupt is only printed and the loop goes on.
	 * As a daemon, the thread does not keep the process alive.
	 */
	public void loadUrl(String url) {
		if (webView != null) {
			m_bThreadWorking = true;
			// Only the newest poller is referenced here; earlier ones keep running until the
			// shared flag is cleared.
			m_tThread = null;
			m_tThread = new Thread(
					new Runnable() {
						public void run() {
							while (m_bThreadWorking) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								m_hHandler.obtainMessage(MSG_PROGRESS, 0, 0)
										.sendToTarget();
							}
						}
					});
			m_tThread.setDaemon(true);
			m_tThread.start();
		}
	}

	/**
	 * The database write runs on a daemon thread. Only when addHistory returns true is the address
	 * posted as NEW_URL, which adds it to the suggestions on the main thread.
	 */
	private void saveUrl(String url) {
		if (webView != null) {
			m_bSavaThreadWoring = true;
			final String szSavaUrlString = url;
			Thread saveWorkerThread = new Thread(
					new Runnable() {
						public void run() {
							if (mgr != null) {
								if (mgr.addHistory(new ObjHistory(
										szSavaUrlString, 0))) {
									m_hHandler
											.obtainMessage(NEW_URL, szSavaUrlString)
											.sendToTarget();
								}
							}
						}
					});
			saveWorkerThread.setDaemon(true);
			saveWorkerThread.start();
		}
	}

	/**
	 * Shows a modal progress dialog and keeps it in dialog so it can be dismissed later.
	 */
	public void showWait() {
		dialog = ProgressDialog.show(context, null,
				"Page loadding , please wait...");
	}

	@Override
	protected void onDestroy() {
		System.out.println("on destroy :");
		// Clearing these flags lets any remaining pollers exit.
		m_bThreadWorking = false;
		m_bSavaThreadWoring = false;		
		Intent intent = new Intent();
		intent.putExtra("open_url", editText.getText().toString());
		// A result set here arrives only if the activity has not finished yet; the back key sets
		// the same "open_url" result before it finishes.
		setResult(RESULT_OK, intent);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	 /**
	  * Re-applies the favourites rule for the new orientation. In app mode a non-compact or
	  * landscape screen leaves the button as it was rather than showing it.
	  */
	 @Override
	  public void onConfigurationChanged(Configuration newConfig) {
		 System.out.println("configuration changed");
		if(minlen < 600 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			System.out.println("browser device portait ......");
			imgFav.setVisibility(View.GONE);
		}
		else
		{
			if(!SystemConfig.getInstance().appMode)
				imgFav.setVisibility(View.VISIBLE);
		}
		// On compact devices, dialogs opened earlier are stretched to the display size read after
		// rotation. The fields keep the last dialog of each kind, even one already dismissed.
		if(minlen < 600)
		{
			if(dialogAddBook != null)
			{
				Window win = dialogAddBook.getWindow();
				android.view.WindowManager.LayoutParams params = win
						.getAttributes();
				params.width = display.getWidth();
				params.height = display.getHeight();
				win.setAttributes(params);
				win.setGravity(Gravity.TOP);
			}
			if(dialogAllBook != null)
			{
			    Window win = dialogAllBook.getWindow();
			    android.view.WindowManager.LayoutParams params = win
			    		.getAttributes();
			    			params.width = display.getWidth();
							params.height = display.getHeight();
							win.setAttributes(params);
							win.setGravity(Gravity.TOP);
			}
			if(dialogFav != null)
			{
				Window win = dialogFav.getWindow();
			    android.view.WindowManager.LayoutParams params = win
			    		.getAttributes();
				params.width = display.getWidth();
				params.height = display.getHeight();
				win.setAttributes(params);
				win.setGravity(Gravity.TOP);
			}
		}
		 super.onConfigurationChanged(newConfig);
	 }
	/**
	 * Copies each stored history value into a string list that backs the address bar's
	 * suggestions. A threshold of 1 makes suggestions appear after the first typed character. When
	 * mgr is null, no adapter is created.
	 */
	private void getHistorys(){
		if (mgr != null) {
			List<ObjHistory> histroys = mgr.queryHistory();
			ArrayList<String> list = new ArrayList<>();
			for (ObjHistory histroy : histroys) {
				list.add(histroy.value);
			}
			autoCompleteAdapter = new AutoCompleteAdapter(this, list, -1);
			editText.setThreshold(1);// 设置输入提示的门槛值，即当用户输入多少个字符时才开始提示
			/* 为AutoCompleteTextView设置适配器 */
			editText.setAdapter(autoCompleteAdapter);			
		}
	}
	@SuppressWarnings("deprecation")
	private void addMenuTouchEvent() {
		// The keyboard shows a Done action, which the editor listener below turns into a page
		// load.
		editText.getEdiTextView().setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.getEdiTextView().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// On both gaining and losing focus, the cursor is moved to the end of the
						// text.
						Selection.setSelection(editText.getEdiTextView()
								.getText(), editText.length());
					}
				});
		 getHistorys();
		// Compact screens use 12-point address text and larger ones use 18.
		if(minlen < 600)
		editText.getEdiTextView().setTextSize(12);
		else
		editText.getEdiTextView().setTextSize(18);
		editText.getEdiTextView().setPadding(10, 0, 35, 0);
		editText.getEdiTextView().setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							if ((editText.getText().toString()
											.indexOf("http://") != -1)
									|| (editText.getText().toString()
											.indexOf("https://") != -1)
									|| (editText.getText().toString()
											.indexOf("file://") != -1)) {

							} else {
								editText.setText("http://"
										+ editText.getText().toString());
							}
							webView.loadUrl(editText.getText().toString());
						}
						return false;
					}
				});
		// Picking a suggestion loads whatever text the box now holds.
		editText.getEdiTextView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
		        	System.out.println("editText.getEdiTextView().setOnItemSelectedListener");
	        		webView.loadUrl(editText.getText().toString());
				}  
		     }); 
		// bottom bar
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		libBrowser = (ImageView) findViewById(R.id.lib);
		// The listener runs for every touch event, not only a completed tap. It stops loading,
		// returns the address as the "open_url" result and closes with a slide animation.
		libBrowser.setOnTouchListener(new ImageView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				webView.stopLoading();
				Intent intent = new Intent();
				intent.putExtra("open_url", editText.getText().toString());
				setResult(RESULT_OK, intent);
				Browser.this.finish();
				Browser.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				return false;
			}
		});
		allbook = (ImageView) findViewById(R.id.nav);
		allbook.setOnTouchListener(new ImageView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				SelectAllBook selectDialog = null;
				// Larger screens get a popup anchored under the icon. Example: icon x 400, width
				// 64 and rate 2 give x = 400 + 64 - 58 - 15 = 391, and since the rate is at least
				// 2, y is the icon top minus 15. With rate 1, x = 400 + 32 - 29 - 15 = 388 and y =
				// top + 30.
				if(minlen >= 600)
				{
					selectDialog = new SelectAllBook(Browser.this,R.style.popupdialog, mgr, Browser.this);
				Window win = selectDialog.getWindow();
				android.view.WindowManager.LayoutParams params = win
						.getAttributes();
				int[] location = new int[2];
				allbook.getLocationOnScreen(location);
				params.x = location[0] + (allbook.getWidth() / 2) - 29 - 15;
				params.y = location[1] + 30;
				params.x = location[0] + (allbook.getWidth() * rate_ppi2px / 2)
						- (rate_ppi2px * 29) - 15;
				params.y = location[1] + (rate_ppi2px * 30);
				if (rate_ppi2px >= 2)
					params.y = location[1] - 15;
				win.setAttributes(params);
				win.setGravity(Gravity.TOP | Gravity.LEFT);
				}
				else
				{
					// Compact screens get a dialog that fills the display and is pinned to the
					// top.
					selectDialog = new SelectAllBook(Browser.this,R.style.dialog, mgr, Browser.this);
					Window win = selectDialog.getWindow();
					android.view.WindowManager.LayoutParams params = win
							.getAttributes();
					params.width = display.getWidth();
					params.height = display.getHeight();
					win.setAttributes(params);
					win.setGravity(Gravity.TOP);
				}
				// Remembered so onConfigurationChanged can resize it.
				dialogAllBook = selectDialog;
				selectDialog.setCanceledOnTouchOutside(true);
				selectDialog.show();
				return false;
			}
		});
		imgAdd = (ImageView) findViewById(R.id.add);
		imgAdd.setOnTouchListener(new ImageView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Importing a book needs an SD card; without one, an alert is shown and nothing
				// else happens.
				if(!filehelper.isSDCardAvalible())
				{
					showNoSDCardAlert("An SD card is be required to run import book!");
					return false;
				}
				
				String preString = editText.getText().toString();
		   		int preUrlPostion = preString.indexOf("html5.html");
		   		if(preUrlPostion != -1)
		   		{
		   			preString = preString.substring(0,preUrlPostion-1);
		   		}
		   		
				if(preString.indexOf("http://localhost") != -1)
				{
					preString = "http://";
				}
				if (preString.length() == 0) 
					preString = "http://";
					
				SelectDialog selectDialog = null;
				if(minlen >= 600)
				{
				selectDialog = new SelectDialog(Browser.this,R.style.popupdialog, preString, mgr);
				Window win = selectDialog.getWindow();
				android.view.WindowManager.LayoutParams params = win
						.getAttributes();
				int[] location = new int[2];
				imgAdd.getLocationOnScreen(location);
				params.x = location[0] + (imgAdd.getWidth() / 2)
						- (displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 29 - 15;
				params.y = location[1] + 30;
				params.x = location[0] + (imgAdd.getWidth() * rate_ppi2px / 2)
						- (rate_ppi2px * 29) - 15;
				params.y = location[1] + (rate_ppi2px * 30);
				if (rate_ppi2px >= 2)
					params.y = location[1] - 15;
				win.setAttributes(params);
				win.setGravity(Gravity.TOP | Gravity.LEFT);
				}
				else
				{
					selectDialog = new SelectDialog(Browser.this,R.style.dialog, preString, mgr);
					Window win = selectDialog.getWindow();
					android.view.WindowManager.LayoutParams params = win
							.getAttributes();
					params.width = display.getWidth();
					params.height = display.getHeight();
					win.setAttributes(params);
					win.setGravity(Gravity.TOP);
				}
				
				// The dialog reports back through IBrowserViewSink, for example
				// OnNewBookDownloadStart, which closes this activity.
				selectDialog.SetBrowserViewSink(Browser.this);
				selectDialog.setCanceledOnTouchOutside(true);
				selectDialog.show();
				dialogAddBook = selectDialog;
				return false;
			}
		});
		imgReload = (ImageView) findViewById(R.id.ref);
		imgReload.setOnTouchListener(new ImageView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// While a page is loading, the button clears the flag and stops the load;
				// otherwise it reloads. onPageStarted and onPageFinished switch the icon between
				// stop and refresh.
				if (m_bThreadWorking) {
					m_bThreadWorking =false;
					webView.stopLoading();
				}
				else
				{
					webView.reload();				
				}
				return false;
			}
		});
		imgGoback = (ImageView) findViewById(R.id.back);
		imgGoback.setOnTouchListener(new ImageView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				webView.goBack();
				// getUrl is read right after goBack. onPageStarted rewrites the bar once the
				// navigation actually begins.
				editText.setText(webView.getUrl());
				return false;
			}
		});
		imgGoForward = (ImageView) findViewById(R.id.go);
		imgGoForward.setOnTouchListener(new ImageView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				webView.goForward();
				editText.setText(webView.getUrl());
				return false;
			}
		});
		// Some layouts have no favourites button, so it is wired only when found. The dialog
		// receives the current address.
		if(imgFav != null)
		{
			imgFav.setOnTouchListener(new ImageView.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					SelectFav selectDialog = null;
					if(minlen >= 600)
					{
				    selectDialog = new SelectFav(Browser.this,R.style.popupdialog, mgr, editText.getText().toString(),Browser.this);
					Window win = selectDialog.getWindow();
					android.view.WindowManager.LayoutParams params = win
							.getAttributes();
					int[] location = new int[2];
					imgFav.getLocationOnScreen(location);
					params.x = location[0] + (imgFav.getWidth() / 2)
							- (displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 29 - 15;
					params.y = location[1] + 30;
					params.x = location[0] + (imgFav.getWidth() * rate_ppi2px / 2)
							- (rate_ppi2px * 29) - 15;
					params.y = location[1] + (rate_ppi2px * 30);
					if (rate_ppi2px >= 2)
						params.y = location[1] - 15;
					win.setAttributes(params);
					win.setGravity(Gravity.TOP | Gravity.LEFT);
					}
					else
					{
						selectDialog = new SelectFav(Browser.this,R.style.dialog, mgr, editText.getText().toString(),Browser.this);
						Window win = selectDialog.getWindow();
						android.view.WindowManager.LayoutParams params = win
								.getAttributes();
						params.width = display.getWidth();
						params.height = display.getHeight();
						win.setAttributes(params);
						win.setGravity(Gravity.TOP);
					}
					dialogFav = selectDialog;
					selectDialog.setCanceledOnTouchOutside(true);
					selectDialog.show();
					return false;
				}
			});
		}
	}

@Override  
public boolean onKeyDown(int keyCode, KeyEvent event)  
{  
    if (keyCode == KeyEvent.KEYCODE_BACK)  
    {  
    	// Stops the chrome client and the load, and hands the address back. The key is then passed
    	// on so the default back handling still runs.
    	if(inredisChromeClient != null)
    	{
    		inredisChromeClient.Stop();
    	}
    	webView.stopLoading();
    	// The result is taken when the activity finishes, so the address is handed back here; a
    	// result set in onDestroy would come too late.
    	Intent intent = new Intent();
    	intent.putExtra("open_url", editText.getText().toString());
    	setResult(RESULT_OK, intent);
    }  
    return super.onKeyDown(keyCode,event);  
}  
	@Override
	public void OnBookItemClick(int book_id) {
		// The remote-book address is built up front. In app mode, local books use the asset path
		// below API 18 and the localcache folder from 18 on, as in onCreate.
		String strUrl = "http://127.0.0.1:"+m_HttpdPort+SystemConfig.getInstance().mediaPath() + book_id + "/html5.html";
		// In app mode, the book's record decides between the remote address and the local one.
		// Outside app mode, the remote form is always used.
		if (SystemConfig.getInstance().appMode) {
			ObjBook book = DBManager.getInstance().getBook(book_id);
			if (book.isRemoteBook)
				webView.loadUrl(strUrl);
			else
			{
				String url = "http://127.0.0.1:"+m_HttpdPort+"/android_asset/LocalBook/" + book_id
						+ "/html5.html";
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					url = "http://127.0.0.1:"+m_HttpdPort+SystemConfig.getInstance().mediaPath()+"localcache/LocalBook/" + book_id
						+ "/html5.html";
				 webView.loadUrl(url);
			}
		} else
			webView.loadUrl(strUrl);
	}

	@Override
	public void OnNewBookDownloaded(int book_id) {
		// Sets a result with no data but does not finish; the activity stays open.
		setResult(RESULT_OK, null);
	}

	@Override
	public void OnNewBookDownloadStart(int book_id) {
		Intent intent = new Intent();
		intent.putExtra("open_url", editText.getText().toString());
		setResult(RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); 
	}

	@Override
	public void OnUrlClick(String urlString) {
		// The address bar is updated by hand here; onPageStarted will set it again.
		webView.loadUrl(urlString);
		editText.setText(urlString);
	}
    /**
     * None of the gesture callbacks handle their event: each returns false or does nothing.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        	return false;

    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    	
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
    @Override
    protected void onResume() {
    	// The folder check runs on every resume as well as in onCreate, so a first launch runs it
    	// twice.
    	makeBookDir();
    	super.onResume();
    }
		
	/**
	 * Deleting a favourite needs no change in this activity.
	 */
	@Override
	public void OnItemDelete(String value) {
	}
	
	//Thread to make sure we create the directory
		private void makeBookDir()
		{
			// The worker needs the activity as the MediaScanner context. The readme is written and
			// scanned only when make_book_rootdir returns true, and it is then announced both
			// through MediaScanner and through the broadcast in scanFile.
			final Activity activity = this;
			
			Thread copyWorkerThread = new Thread(
					new Runnable() {
						public void run() {
							if(filehelper.make_book_rootdir())
							{
								filehelper.writeFile();
								MediaScanner scanner = new MediaScanner(activity); 
								scanner.scanFile(szFile, null); 
								scanFile(new File(szFile)) ;
							}
						}
					});
			copyWorkerThread.setDaemon(true);
			copyWorkerThread.start();
		}
		
		public void scanFile(File downloadedFile) 
	    {    
	    	  Uri contentUri = Uri.fromFile(downloadedFile);    
	    	  Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);    
	    	  mediaScanIntent.setData(contentUri);    
	    	  sendBroadcast(mediaScanIntent);    	  
	    }  

		private void showNoSDCardAlert(String msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No SD card");
			builder.setIcon(R.drawable.alert);
			// The alert cannot be dismissed by back or an outside touch; only OK closes it.
			builder.setMessage(msg).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
}
