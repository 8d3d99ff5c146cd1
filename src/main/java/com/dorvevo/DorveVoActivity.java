/*
 * Runs the book shelf screen. It lists the stored books in a grid, and in app mode also in a cover
 * flow. It opens a book in the Browser activity and shows popups for adding, sorting, deleting,
 * categories, settings and help. onCreate reads display values, starts a local NanoHTTPD server,
 * builds the grid, then either offers to import zip books or, in app mode, runs a splash screen
 * and an init task. Worker threads for downloads, zip import and folder setup never touch views;
 * they post messages to m_hHandler, which updates the database, the grid adapter and toasts on the
 * main thread. Books load only after the grid's first layout, because its column count and height
 * decide how many are shown.
 */
package com.dorvevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjCategory;
import com.dorvevo.db.ObjProduct;
import com.dorvevo.db.ObjSetting;
import com.dorvevo.domain.PageTemplateDefine;
import com.dorvevo.domain.SAXTemplateService;
import com.dorvevo.domain.TemplateDefine;
import com.dorvevo.helper.MediaScanner;
import com.dorvevo.helper.XZip;
import com.dorvevo.helper.ZipUtils;
import com.dorvevo.helper.filehelper;
import com.dorvevo.helper.thumbsizehelper;
import com.dorvevo.httpd.NanoHTTPD;
import com.dorvevo.pay.BookShop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the callback target for several parts. The grid adapter and the popup dialogs are
 * handed this object as their IMainViewSink and call back into it (OnBookClick, OnBookDelete and
 * the others). The radio group and click listeners switch between grid and cover flow.
 * XZip.UnZipFolder gets it as its IUnzipProgressSink during import.
 */
public class DorveVoActivity extends Activity implements IMainViewSink, RadioGroup.OnCheckedChangeListener, View.OnClickListener, IUnzipProgressSink
{
    private static String TAG ="DorveVoActivity";
    private ImageView imgBrowser=null;
    private ImageView imgAdd=null;
    private ImageView imgSort=null;
    private ImageView imgDelete=null;
    private ImageView imgHelp=null;
    private ImageView imgCategory=null;
    private ImageView imgRef=null;
    private ImageView imgSetting=null;
    /**
     * Shared shop object. It is started in onCreate, asked first about every activity result, and
     * queried for subscribe items, restore and purchases.
     */
    private BookShop shop = BookShop.getInstance();
    private DBManager mgr=null;
    /**
     * Scale from dp-like units to pixels. It pads the grid columns and spacing, sizes rows in
     * booksPerPage and places the anchored popups. It is assigned in onCreate and again in
     * addMenuTouchEvent when the add icon exists, with the same formula both times.
     */
    private float rate_ppi2px =1.0f;
    /**
     * Row id of the book importZipBook is working on. It is written on the import thread for each
     * zip and names both the media folder and the ids carried by the import messages.
     */
    private int newBook_id=-1;
    private ProgressDialog dialog=null;
    private List<TemplateDefine> templates=null;
    private CoverFlowMainView coverFlow;
    private Point thumbSize=null;
    private int m_category_id=0;
    /**
     * One ThreadWrap per running book download, keyed by book id. download_goon adds entries. The
     * success and failure messages and OnBookDelete remove them, so this list is what keeps a
     * second thread from starting for the same book.
     */
    private List<ThreadWrap> downloadList=null;
    /**
     * The "open_url" extra from the last Browser result. The browser icon passes it back to
     * Browser, and it is reset on every activity result the shop does not claim.
     */
    private String openUrlString=null;
    private SelectDialog dialogAddbook=null;
    private SelectAllBook dialogAllBook=null;
    private SelectCategory dialogCategory=null;
    private SelectDelete dialogDelete=null;
    private SelectSetting dialogSetting=null;
    private SelectSort dialogSort=null;
    private SelectHelp dialogHelp=null;
    /**
     * Shorter screen side in pixels plus 50. A value of 600 or more selects popups anchored near
     * their toolbar icon; anything smaller gets full-screen dialogs. For example, a 720x1280
     * screen gives 770, so its popups are anchored.
     */
    private int minlen=0;
    /**
     * Which popup is open: 0 add, 1 sort, 2 delete, 3 setting, 4 help, 5 category, and -1 for
     * none. Each dialog's cancel and dismiss listeners set it back to -1 together with its dialog
     * field.
     */
    private int popWindowID=-1;
    private GridView gridView;
    private GridAdapter gridAdapter;
    private List<GridInfo> list;
    private Display display=null;

    /**
     * SharedPreferences file holding the single flag "isDefaultCoverFlow", which records whether
     * app mode starts in the cover flow or the grid.
     */
    public static final String PREFS_NAME = "Config";

    /**
     * Thread that runs importZipBook after the user accepts the import prompt. It is marked daemon
     * and is not joined anywhere.
     */
    private Thread m_LoadZipThread=null;
    /**
     * True from the moment the user accepts an import until MSG_IMPORT_BOOK_COMPLETE arrives.
     * While it is set, the refresh icon does nothing.
     */
    private boolean m_importting=false;

    private NanoHTTPD httpd=null;


    @Override
    protected void onStart() {

        super.onStart();
    }
    private ImageView switchViewButton;
    private RadioGroup viewSwitchGroup;

    /**
     * First port tried for the local server. startHttpd raises it after each failed bind, and
     * whatever value it ends on is passed to Browser as the "port" extra, so Browser reaches the
     * server that actually started.
     */
    private int m_HttpdPort=10031;

    /**
     * Stops any earlier server, then binds a new NanoHTTPD on m_HttpdPort. On IOException it adds
     * one to the port and calls itself again. For example, if 10031 is taken and 10032 is free,
     * the server runs on 10032 and m_HttpdPort stays 10032.
     */
    private void startHttpd(){
        Log.v(TAG, "start httpd");
        if(httpd!=null) {
            httpd.stop();
        }
        try {
            httpd = new NanoHTTPD(m_HttpdPort,this);
        } catch (IOException e) {
            System.out.println("IOException...."  + e.getMessage());
            e.printStackTrace();
            m_HttpdPort++;
            startHttpd();
        }
    }


    /**
     * Finishing the activity leads to onDestroy, which stops the server, closes the database and
     * ends the process.
     */
    public void closeApp(){

        finish();
    }


    /**
     * Order matters in onCreate. Display metrics and orientation come first, then the message
     * queue hookup and the server. The window feature must precede setContentView. Views are
     * looked up only after the layout is set. mgr and the templates exist before the grid, imports
     * or downloads need them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only appMode is read from this local config here. Everything after this point goes
        // through SystemConfig.getInstance().
        SystemConfig config = new SystemConfig(this);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        SystemConfig.getInstance().displayMetrics = displayMetrics;
        // The metrics object stored in SystemConfig is the same instance as the local
        // displayMetrics, so forcing scaledDensity to 1.0 affects both.
        SystemConfig.getInstance().displayMetrics.scaledDensity = 1.0f;
        // Small and normal screen layouts are locked to portrait. Large and extra-large layouts
        // are not given an orientation here.
        if((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Registering m_hHandler lets other components post messages such as
        // MSG_BOOK_UPDATEFROMSERVER, MSG_BOOK_REQUESTDOWNLOAD and MSG_BOOK_REQUESTOPEN, which are
        // handled below.
        MessageQueue.get().add(m_hHandler);
        list = new ArrayList();
        bookid_list =new ArrayList();



         // The server is started before any view exists, so m_HttpdPort already holds its final
         // value when a book or the browser is first opened.
         startHttpd();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The Android framework accepts requestWindowFeature only before content is set, which is
        // why it comes ahead of both setContentView branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // App mode uses the main_app layout with a splash image read from assets. If that asset
        // cannot be opened, launchDraw stays null and the splash ImageView gets no image.
        if(config.appMode) {
            Drawable launchDraw=null;
            try (InputStream splashStream = getAssets().open("LocalBook/DefaultStartup.png")) {
                launchDraw = Drawable.createFromStream(splashStream, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            setContentView(R.layout.main_app);
            // A view with id small_screen marks the small-screen variant of the layout. Its
            // presence turns on the switchView button and makes booksPerPage and loadbooks enlarge
            // thumbnails by 1.1.
            if(findViewById(R.id.small_screen)!=null){
                SystemConfig.getInstance().smallScreen=true;
                switchViewButton=(ImageView) findViewById(R.id.switchView);
                switchViewButton.setOnClickListener(this);
            }
            ImageView launchImage = (ImageView) findViewById(R.id.splashImage);
            launchImage.setImageDrawable(launchDraw);
        }
        else
        { setContentView(R.layout.main); }

        // Prepares the offline book folders on a background thread so storage work does not block
        // onCreate. onResume repeats it.
        makeBookDir();
        display = getWindowManager().getDefaultDisplay();
        // The shorter side plus 50 decides the popup style. A 600x1024 screen gives 650, so its
        // popups are anchored.
        minlen = displayMetrics.widthPixels>displayMetrics.heightPixels?displayMetrics.heightPixels:displayMetrics.widthPixels;
        minlen+=50;
        // densityDpi and DENSITY_DEFAULT (160) are both ints, so the ratio is a whole number
        // before it becomes a float: 320 dpi gives 2.0 and 480 gives 3.0.
        rate_ppi2px = displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        System.out.println("densityDpi="+displayMetrics.densityDpi);

        downloadList=new ArrayList();


        // Must run after setContentView because it looks up the toolbar icons. Help, setting and
        // category icons are used without null checks, so both layouts have to contain them.
        addMenuTouchEvent();
        // The database manager is created after the touch listeners are attached, but the
        // listeners only read mgr when tapped, so it is ready by then.
        mgr=new DBManager(this);


        coverFlow=(CoverFlowMainView) findViewById(R.id.coverFlowMain);

        // Templates are needed by checkZip during import and by every BookDownloadThread, so they
        // are parsed before either can start.
        readTemplates();

        // Restores the category saved by OnBookCategoryChange. It is 0 when nothing has been saved
        // yet.
        m_category_id=getCategoryID();

        // Rows with complete 2 are purged before the grid is set up, so the first load never shows
        // them.
        clearBadBooks();
        initGridView();

        // Outside app mode, zips in offlinebooks/zips trigger the import prompt. Otherwise, an
        // empty shelf opens the add-book dialog right away.
        if(!config.appMode)
        {
            if(!autoImportBooks())
            {
                if((mgr.getBooksCount()==0))
                    OnNewBookTouch();
            }
        }


        // Hides the splash screen. It sends STOPSPLASH after 1 s when the platform is older than
        // Android 4.3 or AppInitTask.isInit reports done. Otherwise AppInitTask runs first, and
        // the same message goes out 0.5 s after OnInitOk, with a toast if init failed.
        if(SystemConfig.getInstance().appMode)
        {
            splash = (LinearLayout) findViewById(R.id.splashscreen);
            Message msg = new Message();
            msg.what=STOPSPLASH;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2||AppInitTask.isInit(this)) {
                splashHandler.sendMessageDelayed(msg, 1000);
            }
            else {
                initTask = new AppInitTask();
                initTask.setListener(new AppInitTask.AppInitTaskListener() {
                    @Override
                    public void OnInitOk(boolean result) {
                        splashHandler.sendMessageDelayed(msg, 500);
                        if(!result){
                            Toast.makeText(DorveVoActivity.this,"Fail to initialize...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                initTask.execute(this);
            }
        }
        // The shop is started before initSubscrite, which asks it for subscribe items.
        shop.start(this);
        // The view-switch radio group exists only in the app layout, so its setup is limited to
        // app mode.
        if(SystemConfig.getInstance().appMode)
            initViewSwitch();
        initSubscrite();

        //check app.png for trial mode
        AssetManager mg = this.getResources().getAssets();
        // isTrial is cleared in non-app mode, and in app mode only when the asset app.png can be
        // opened. If it is missing, isTrial keeps the value SystemConfig already had.
        if(SystemConfig.getInstance().appMode){
            try {
                InputStream input = mg.open("app.png");
                input.close();
                SystemConfig.getInstance().isTrial=false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            SystemConfig.getInstance().isTrial=false;
        }

    }
    /**
     * Kept as a field so the init task started in onCreate stays referenced while it runs.
     */
    private AppInitTask initTask;


    /**
     * Builds a fresh view for each position from the first to the last visible one, passing no
     * convertView, and gives them to the adapter to start loading previews. It runs when scrolling
     * stops and after a page fill.
     */
    private void updateBooksPreview(){
        Log.v("GridView", "update preview ");
        List<View> visibleViews = new ArrayList<View>();
        // If the grid has no items yet, last visible is below first and the loop adds nothing.
        for(int visiblePosition = gridView.getFirstVisiblePosition(); visiblePosition <= gridView.getLastVisiblePosition(); visiblePosition++){
            View bookView = gridAdapter.getView(visiblePosition,null,null);
            visibleViews.add(bookView);
        }
        gridAdapter.startUpdatePreview(visibleViews);
    }

    /**
     * Trims cached book views once the adapter holds more than five pages of them, freeing one
     * page of the views farthest from the middle of the screen.
     */
    private void freeBooksMemory(){

        Log.v("GridView", "Free memroy "+gridView.getFirstVisiblePosition() + " "+gridView.getLastVisiblePosition());
        List<View> visibleViews = gridAdapter.getVisibleViews();

        // Example: 12 books per page means freeing starts above 60 held views.
        if(visibleViews.size() > booksPerPage()*5){
            int mid = gridView.getFirstVisiblePosition()+ (gridView.getLastVisiblePosition()-gridView.getFirstVisiblePosition())/2;
            int [] items = new int[visibleViews.size()];
            int i=0;
            for(i=0; i<items.length; i++){
                items[i] =  gridAdapter.getViewIndex(visibleViews.get(i));
            }
            // Bubble sort that moves the largest distance from mid to the front. With mid 14 and
            // held indices 14, 0 and 40, the order becomes 40, 0, 14.
            for(i=0; i<items.length-1; i++){
                for(int j=1; j<items.length; j++){
                    if( Math.abs(items[j] - mid)>Math.abs(items[j-1]-mid) ){
                        int tmp = items[j-1];
                        items[j-1] = items[j];
                        items[j] = tmp;
                    }
                }
            }

            // Only the first booksPerPage entries, the farthest from the visible middle, are
            // released.
            List<Integer> freeItems = new ArrayList<Integer>();
            for(i=0; i<booksPerPage();i++){
                freeItems.add(items[i]);
            }

            gridAdapter.freeMemory(freeItems);
        }
    }

    /**
     * Previews load only when scrolling comes to rest, and stop as soon as the finger starts
     * dragging. A fling changes nothing until the idle state arrives.
     */
    private void initGridViewUpdate() {
        gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE  ){
                    updateBooksPreview();
                    freeBooksMemory();
                }
                else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    gridAdapter.stopUpdatePreview();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * In app mode the grid sits inside a PullToRefreshGridView, so the real GridView is taken from
     * its refreshable view. The adapter is created only once and reused by every loadbooks call.
     */
    private void initGridView() {
        if(gridView==null) {
            if(SystemConfig.getInstance().appMode){
                final PullToRefreshGridView pullGrid = (PullToRefreshGridView)findViewById(R.id.bookthum);
                gridView=pullGrid.getRefreshableView();
            }else {
                gridView = (GridView) findViewById(R.id.bookthum);
            }
        }
        initGridViewUpdate();
        if(gridAdapter==null) {
            gridAdapter = new GridAdapter(DorveVoActivity.this);
            gridAdapter.setManiViewSink(this);
        }

        // One-shot listener: on the first layout the grid has its size and column count, so the
        // view mode is applied and books are loaded, then the listener removes itself. The load is
        // posted, because a layout the grid asks for while it is still laying out is dropped.
        gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                isGridLoaded=true;
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        setDefaultView();
                        loadbooks(m_category_id);
                    }
                });
                v.removeOnLayoutChangeListener(this);
            }
        });
        // After loadbooks or loadMoreBooks sets gridPageFill, the next layout pads the adapter so
        // the last row is full, then refreshes previews. For example, 4 columns and 22 books give
        // 22 % 4 = 2, so 2 more are added.
        gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Skips until the first load has happened, when no fill was requested, or before
                // the grid knows its column count, which also avoids a modulo by zero.
                if(!isGridLoaded||!gridPageFill||booksPerRow()==0) return;
                if(gridAdapter.getCount()%booksPerRow() !=0){
                    gridAdapter.addVisibleBook(booksPerRow()-gridAdapter.getCount()%booksPerRow(),false);
                }
                gridPageFill=false;
                updateBooksPreview();
            }
        });


        if(SystemConfig.getInstance().appMode) {
            final PullToRefreshGridView pullGrid = (PullToRefreshGridView)findViewById(R.id.bookthum);
            // The refresh indicators close on fixed timers, 4 s after a pull-down and 2 s after a
            // pull-up, not when the work ends. showUpdateError is set so one server-update failure
            // toast (MSG_SERVER_UPDATEERROR) can appear per pull.
            pullGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                    SystemConfig.getInstance().showUpdateError=true;
                    mgr.updateBookFromServer();
                    final PullToRefreshBase<GridView> targetView=refreshView;
                    new CountDownTimer(4000,1000){
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            targetView.onRefreshComplete();
                        }
                    }.start();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                    SystemConfig.getInstance().showUpdateError=true;
                    loadMoreBooks();
                    final PullToRefreshBase<GridView> targetView=refreshView;
                    new CountDownTimer(2000,1000){
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            targetView.onRefreshComplete();
                        }
                    }.start();
                }
            });

        }
    }
    /**
     * App mode only. It shows the grid or the cover flow according to "isDefaultCoverFlow", which
     * defaults to the grid. The switch button always shows the icon of the other mode.
     */
    private void setDefaultView(){
        if(SystemConfig.getInstance().appMode){
            boolean isDefaultCoverFlow=getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("isDefaultCoverFlow",false);
            if(isDefaultCoverFlow){
                gridView.setVisibility(View.GONE);
                coverFlow.setVisibility(View.VISIBLE);
            }else{
                gridView.setVisibility(View.VISIBLE);
                coverFlow.setVisibility(View.GONE);
            }

            if(switchViewButton!=null)
            if(isDefaultCoverFlow)
                switchViewButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.listview));
            else
                switchViewButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.coverflow));
            // Clearing the group first makes the following check fire onCheckedChanged even when
            // that button was already checked. The listener then writes the same preference back.
            if(viewSwitchGroup!=null){
                viewSwitchGroup.check(-1);
                if(isDefaultCoverFlow)
                    viewSwitchGroup.check(R.id.covertFlowView);
                else
                    viewSwitchGroup.check(R.id.listView);

            }
        }
    }
    /**
     * The restore button is shown and wired to onClick only when the product table has rows.
     * Otherwise it is hidden but keeps its space.
     */
    private void updateRestoreUI(){
        Button btn=(Button)findViewById(R.id.restoreMenu);
        if(btn!=null)
        if(mgr.queryAllProducts().size()==0){
            btn.setVisibility(View.INVISIBLE);
        }else{
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        }
    }
    /**
     * Hides the subscribe menu when the shop offers no subscribe items, then updates the restore
     * button.
     */
    private void initSubscrite(){
        if(shop.getSubscribeItems().size()==0){
            View subscribe = this.findViewById(R.id.subscribeMenu);
            if(subscribe!=null){
                subscribe.setVisibility(View.INVISIBLE);
            }
        }
        updateRestoreUI();
    }

    /**
     * Deletes every complete 2 row returned for category 0, together with its book folder on
     * storage.
     */
    private void clearBadBooks(){
        if(mgr!=null){
            List<ObjBook> list = mgr.queryBooks(0);
            for(ObjBook book : list){
                if( book.complete==2 ) {
                    mgr.deleteBook(book);
                    filehelper.delete_book_dir(String.valueOf(book.id));
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //load books
    private void loadMoreBooks(){
        // Makes four more pages of books visible and asks the next layout to pad the last row. For
        // example, 12 per page adds 48.
        gridAdapter.addVisibleBook(booksPerPage()*4,false);
        gridPageFill=true;
    }
    /**
     * Column count as the GridView currently reports it. It can be 0 before the first layout.
     */
    private int booksPerRow(){
        return gridView.getNumColumns();
    }
    /**
     * Also refreshes the thumbSize field as a side effect. Rows are the grid height divided by
     * thumb height plus 5 px times the scale, rounded down. Example: height 1200, thumb height
     * 250, scale 2 gives 1200/260, so 4 rows; with 3 columns the result is 12.
     */
    private int booksPerPage(){
        thumbSize=this.getThumbSize();
        if(SystemConfig.getInstance().smallScreen){
            thumbSize = new Point((int)(thumbSize.x*1.1),(int)(thumbSize.y*1.1));
        }
        int booksPerRow = gridView.getNumColumns();
        int rows =(int) (gridView.getHeight()/(thumbSize.y + 5*rate_ppi2px) );
        return rows*booksPerRow;
    }
    /**
     * String ids already put into the list. loadbooks uses it to drop duplicate rows, and
     * MSG_IMPORT_BOOK appends to it.
     */
    private ArrayList<String> bookid_list;
    /**
     * Does nothing until the grid has had its first layout. It rebuilds the list from the
     * database, skipping complete 2 rows and duplicate ids, resets the adapter with the current
     * thumbnail size and makes the first 20 books visible. Outside app mode it resumes every
     * complete 0 download; in app mode it reloads the cover flow.
     */
    public void loadbooks(int category)
    {
        if(!isGridLoaded) return;
        thumbSize=this.getThumbSize();
        List<ObjBook> db_books=null;
        list.clear();
        bookid_list.clear();
        if(mgr!=null)
        {
            db_books=mgr.queryBooks(category);
            for(ObjBook item:db_books)
            {
                if(item.complete==2) continue;
                if(!bookid_list.contains(String.valueOf(item.id))){
                    bookid_list.add(String.valueOf(item.id));
                    list.add(new GridInfo(item,item.name,null,item.id,item.complete,""));
                }
                if(item.complete==0)
                {
                }
            }
        }
        gridAdapter.clean();
        if(SystemConfig.getInstance().smallScreen){
            thumbSize = new Point((int)(thumbSize.x*1.1),(int)(thumbSize.y*1.1));
        }
        int space = thumbSize.x;
        Log.v("FlipExplorer", "Change list : "+space);
        // Columns are the thumbnail width plus 20 px times the scale. A 200 px thumbnail at scale
        // 2 gives 240 px columns and 10 px between rows.
        gridView.setColumnWidth(space+(int)(20*rate_ppi2px));
        gridView.setVerticalSpacing((int)(5*rate_ppi2px));
        gridAdapter.setThumbSize(thumbSize);
        gridAdapter.setList(list);
        gridAdapter.addVisibleBook(20,true);
        gridAdapter.setRate_ppi2px(rate_ppi2px);
        gridView.setAdapter(gridAdapter);
        // Asks the next layout to pad the last row, as the second layout listener in initGridView
        // does.
        gridPageFill=true;
      if(!SystemConfig.getInstance().appMode){
          if(mgr!=null){
                for(ObjBook item:db_books){
                    if(item.complete==0)
                {
                        // download_goon returns at once for a book whose download thread is
                        // already listed, so reloading does not duplicate downloads.
                        download_goon(item);
                }
               }
          }
      }
        //to adapt the coverflow UI
        if(SystemConfig.getInstance().appMode){
            coverFlow.category=m_category_id;
            coverFlow.reload(category);
        }

    }
    /**
     * Set by the first layout of the grid. loadbooks returns early until then.
     */
    private boolean isGridLoaded=false;
    /**
     * Requests one row padding and preview refresh on the next layout.
     */
    private boolean gridPageFill=false;
    //start download goon book task

    @SuppressLint("HandlerLeak")
    private void download_goon(ObjBook item)
    {
        // At most one download thread per book id. Its entry stays in downloadList until
        // MSG_DOWNLOAD_SUCCESS or MSG_DOWNLOAD_FAILED or a delete removes it.
        for(ThreadWrap running:downloadList)
        {
            if(running.thread_id==item.id) return;
        }

        // The thread reports through m_hHandler with MSG_DOWNLOADING, MSG_DOWNLOAD_SUCCESS and
        // MSG_DOWNLOAD_FAILED. The wrap keeps the thread so OnBookDelete can interrupt it.
        Thread downloadThread=new Thread(new BookDownloadThread(item,item.id,item.download_url,templates,mgr, m_hHandler));
        ThreadWrap wrap=new ThreadWrap();
        wrap.thread_id=item.id;
        wrap.thread=downloadThread;
        downloadList.add(wrap);
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    //Attribute getting
    private Point getThumbSize()
    {
        // thumbsizehelper turns the saved thumbnail index into a pixel size.
        return thumbsizehelper.getThumbSize(getThumbIndex());
    }


    //utility
    private int getThumbIndex()
    {
        // Returns the first "thumb" setting as an int, or 1 when there is none or mgr is missing.
        // The stored value must be an integer string, or parseInt throws.
        if(mgr!=null)
        {
            List<ObjSetting> settings=null;
            int index=1;
            settings=mgr.querySettings();
            for(ObjSetting setting:settings)
            {
                if("thumb".equals(setting.key)){
                    return Integer.parseInt(setting.value);
                }
            }
            return index;
        }
        return 1;
    }


    public void showWait()
    {
        // Shows a modal spinner and keeps it in the dialog field.
        dialog=ProgressDialog.show(this, null, "Books loadding , please wait...");
    }

    @Override
    public ClassLoader getClassLoader() {
        return super.getClassLoader();
    }

    @Override
    public LoaderManager getLoaderManager() {
        return super.getLoaderManager();
    }

    /**
     * Runs on m_LoadZipThread, so each UI change goes through m_hHandler. The messages are
     * MSG_IMPORT_FAILED_NOFILE (no zips), MSG_IMPORT_FAILED_NOVALIDFILE (none valid),
     * MSG_IMPORT_BOOK (new row to show), MSG_DOWNLOADING (unzip progress, through
     * OnUnzipProgress), MSG_IMPORT_FAILED_NOSPACE (a book failed; arg2 FILE_ERROR_NOSPACE means
     * out of space), MSG_IMPORT_SUCCESS (one book done) and MSG_IMPORT_BOOK_COMPLETE (end, with
     * the count). Every zip is validated before any is imported; a book that fails
     * is skipped and the rest are still imported.
     */
    private void importZipBook() {
        List<String>filesList=null;
        // folderScan returns names relative to zipRoot, so each use below prefixes them with
        // zipRoot.
        filesList = filehelper.folderScan(SystemConfig.getInstance().zipRoot(), ".zip");
        int importCount=0;
        if(filesList.size()==0) {
            m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_FAILED_NOFILE).sendToTarget();
        } else {
            List<String> checkFileList = new ArrayList<String>();
            for (String file : filesList) {
                try {
                    // Entries are listed and the temp folder is prepared for each zip. A zip that
                    // cannot be read is logged and left out of the import.
                    ArrayList<String> filename_list = ZipUtils.getEntriesNames(new File(SystemConfig.getInstance().zipRoot() + file));
                    filehelper.make_temp(SystemConfig.getInstance().zipRoot() + "temp");
                    if (checkZip(filename_list)) {
                        checkFileList.add(file);
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace();
                }
            }

            if (checkFileList.size() > 0) {
                for (String file : checkFileList) {
                    // The value from getPrexString is passed to every XZip call on this zip, so
                    // all its entries are read the same way.
                    String prex = ZipUtils.getPrexString(new File(SystemConfig.getInstance().zipRoot() + file));
                    if (mgr != null) {
                        // If bookinfo.xml cannot be read or parsed, the book is still added, with
                        // an empty title.
                        String szTitle = "";
                        try {
                            InputStream streamPage = XZip.UpZip(SystemConfig.getInstance().zipRoot() + file, "data/bookinfo.xml", prex);
                            szTitle = SAXTemplateService.readTitle(streamPage);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                            e.printStackTrace();
                        }
                        ObjBook objBook = new ObjBook(szTitle, 0, 0, "",2);
                        objBook.complete=1;
                        // addBook returns -1 when no row is created. The folder is then not made,
                        // no MSG_IMPORT_BOOK message is sent and the zip is skipped.
                        newBook_id = mgr.addBook(objBook);
                        if (-1 != newBook_id) {
                            objBook.complete=1;
                            objBook.id=newBook_id;

                            // When the book folder cannot be made, the new row is removed and the
                            // zip is skipped, and no failure message is sent.
                            if (!filehelper.make_book_dir(String.valueOf(newBook_id))) {
                                mgr.deleteBook(objBook);
                                continue;
                            }

                            m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_BOOK,objBook).sendToTarget();
                        } else
                            continue;

                        // Without a readable, non-empty pages.xml no first-page thumbnail is
                        // written, but the unzip still runs.
                        List<PageTemplateDefine> pages = null;
                        try {
                            InputStream streamPage = XZip.UpZip(SystemConfig.getInstance().zipRoot() + file, "data/pages.xml",prex);
                            pages = SAXTemplateService.readPages(streamPage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (pages != null && pages.size() > 0) {
                            try {

                                // The first page's thumbnail is copied to firstpage.jpg in the
                                // book's media folder. A non-zero result is sent as arg2 with
                                // MSG_IMPORT_FAILED_NOSPACE.
                                int result = filehelper.writeToSDfromInput(SystemConfig.getInstance().mediaPath() + newBook_id
                                        + "/firstpage.jpg", XZip.UpZip(SystemConfig.getInstance().zipRoot() + file, pages.get(0).getThumb(),prex));
                                if (result != 0) {
                                    m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_FAILED_NOSPACE,newBook_id,result).sendToTarget();
                                    mgr.deleteBook(objBook);
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // Unpacks the whole zip into the book's media folder and reports progress
                    // through OnUnzipProgress. Any failure removes the row and sends
                    // FILE_ERROR_NOSPACE, so the handler also deletes the folder and the grid
                    // item.
                    try {
                        XZip.UnZipFolder(SystemConfig.getInstance().zipRoot() + file,
                                SystemConfig.getInstance().mediaPath() + newBook_id,this,newBook_id,prex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ObjBook object= new ObjBook("",0,0,"",2);
                        object.id=newBook_id;
                        mgr.deleteBook(object);
                        m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_FAILED_NOSPACE,newBook_id,IConstDefine.FILE_ERROR_NOSPACE).sendToTarget();
                        continue;
                    }
                    // The zip is deleted only after a successful unzip. The row is then marked
                    // finished, and MSG_IMPORT_SUCCESS makes the grid update and reload.
                    // importCount counts only books that reach this point.
                    filehelper.deleteFile(SystemConfig.getInstance().zipRoot() + file);
                    mgr.donwloadComplete(newBook_id);
                    m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_SUCCESS,newBook_id,0).sendToTarget();
                    importCount++;
                }
            } else {
                m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_FAILED_NOVALIDFILE).sendToTarget();
            }

            // Prepares the temp folder once more after the last zip, before the completion
            // message.
            filehelper.make_temp(SystemConfig.getInstance().zipRoot() + "temp");
            m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_BOOK_COMPLETE,importCount,0).sendToTarget();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //read tempaltes and check template
    private void readTemplates()
    {
        try {
            // If the asset is missing or fails to parse, templates stays null.
            InputStream streamTemplate = this.getResources().getAssets().open("TemplateDefine.plist.xml");
            try {
                templates = SAXTemplateService.readXml(streamTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes only if every template marked required appears as an exact entry name in the zip.
     * Templates that are not required are ignored, and an empty template list passes any zip.
     */
    private boolean checkZip(ArrayList<String> filename_list)
    {
        for(TemplateDefine item : templates)
        {
            if(item.getRequire())
            {
                if(!filename_list.contains(item.getName()))
                {
                    Log.v("zip", "fail to check template: "+item.getName());
                    return false;
                }
            }
        }
        return true;
    }




    //load menu
    private boolean OnBrowserTouch()
    {
        // Request code 0 brings the result to onActivityResult, which may reload the shelf and
        // remember an "open_url".
        Intent intent=new Intent(this,Browser.class);
        if(openUrlString!=null)
            intent.putExtra("open_url",openUrlString);
        intent.putExtra("port",m_HttpdPort);
        startActivityForResult(intent, 0);


        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        // Every On...Touch handler returns false, so the touch listeners do not consume the event.
        return false;
    }

    /**
     * Screens with a short side of at least 550 px (minlen 600 or more) get a popup under imgAdd.
     * Its left edge is the icon left plus half the width times the scale, minus 29 times the
     * scale, minus 15. Example: left 100, width 60, scale 1 gives 86. From scale 2 upward the top
     * is the icon top minus 15. Smaller screens get a dialog the size of the display.
     */
    private boolean OnNewBookTouch()
    {
        SelectDialog selectDialog;
        if(minlen >= 600){
            selectDialog = new SelectDialog(this,R.style.popupdialog, "http://", mgr);
            selectDialog.SetMainViewSink(this);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes(); //取得对话框当前的参数
            int[] location = new int[2];
            imgAdd.getLocationOnScreen(location);

            System.out.println("location[0].x= "+location[0]+"  ,location[0].y= "+location[1]+" , width="+imgAdd.getWidth());
            int width = imgAdd.getWidth();
            // Before layout the icon can report 0 for position or width, so fixed fallbacks of 60,
            // 7 and 60 are used.
            if(location[0]==0){
                location[0]=60;
            }
            if(location[1]==0){
                location[1]=7;
            }
            if(width==0){
                width=60;
            }
            params.x=(int)(location[0]+width*rate_ppi2px/2-29*rate_ppi2px-15); //对话框窗口为屏幕窗口将以下面的x,y为左上角的坐标值
            params.y=(int)(location[1]+30*rate_ppi2px);
            if(rate_ppi2px>=2)
                params.y=location[1]-15;
            win.setAttributes(params);
            win.setGravity(Gravity.LEFT | Gravity.TOP);
        }else{
            selectDialog = new SelectDialog(this, R.style.dialog, "http://", mgr);
            selectDialog.SetMainViewSink(this);
            Window win = selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.width=display.getWidth();
            params.height=display.getHeight();
            System.out.println("params.width="+params.width);
            win.setAttributes(params);
        }

        // The id and the dialog field let onConfigurationChanged find and resize this open dialog.
        popWindowID=0;
        dialogAddbook=selectDialog;
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();

        // Cancelling a dialog also dismisses it, so both listeners reset the same fields. The
        // dismiss listener alone covers plain dismissals.
        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogAddbook=null;
                popWindowID=-1;
            }
        });

        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogAddbook=null;
                popWindowID=-1;
            }
        });
        return false;
    }
    /**
     * Same placement rule as the add popup, anchored on imgSort without the zero fallbacks. The
     * dialog gets mgr and this activity for its callbacks.
     */
    private boolean OnSortTouch()
    {
        SelectSort selectDialog;
        if(minlen >= 600){
            selectDialog = new SelectSort(this,R.style.popupdialog,mgr,this);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes(); //取得对话框当前的参数
            int[] location = new int[2];
            imgSort.getLocationOnScreen(location);
            params.x=(int)(location[0]+imgSort.getWidth()*rate_ppi2px/2-29*rate_ppi2px-15); //对话框窗口为屏幕窗口将以下面的x,y为左上角的坐标值
            params.y=(int)(location[1]+30*rate_ppi2px);
            if(rate_ppi2px>=2)
                params.y=location[1]-15;
            win.setAttributes(params);
            win.setGravity(Gravity.LEFT | Gravity.TOP);
        }else{
            selectDialog = new SelectSort(this, R.style.dialog,mgr,this);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.width=display.getWidth();
            params.height=display.getHeight();
            win.setAttributes(params);
        }
        popWindowID=1;
        dialogSort=selectDialog;
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();

        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogSort=null;
                popWindowID=-1;
            }
        });

        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogSort=null;
                popWindowID=-1;
            }
        });
        return false;

    }
    /**
     * Same placement rule, anchored on imgDelete. Deletions come back through OnBookDelete and
     * OnCategoryDelete.
     */
    private boolean OnDeleteTouch()
    {
        SelectDelete selectDialog=new SelectDelete(this, R.style.dialog,mgr,this);
        if(minlen >= 600){
            selectDialog = new SelectDelete(this,R.style.popupdialog,mgr,this);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes(); //取得对话框当前的参数
            int[] location = new int[2];
            imgDelete.getLocationOnScreen(location);
            params.x=(int)(location[0]+imgDelete.getWidth()*rate_ppi2px/2-29*rate_ppi2px-15);  //对话框窗口为屏幕窗口将以下面的x,y为左上角的坐标值
            params.y=(int)(location[1]+30*rate_ppi2px);
            if(rate_ppi2px>=2)
                params.y=location[1]-15;
            win.setAttributes(params);
            win.setGravity(Gravity.LEFT | Gravity.TOP);
        }else{
            selectDialog = new SelectDelete(this, R.style.dialog, mgr, this);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.width=display.getWidth();
            params.height=display.getHeight();
            win.setAttributes(params);
        }
        popWindowID=2;
        dialogDelete=selectDialog;
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();

        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogDelete=null;
                popWindowID=-1;
            }
        });

        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogDelete=null;
                popWindowID=-1;
            }
        });
        return false;
    }
    /**
     * Large screens place this popup at a fixed left of 80 px, with its top taken from imgSetting.
     * When the dialog reports thumbSizeChanged on close, the shelf reloads so column width and
     * thumbnails match the new size.
     */
    private boolean OnSettingTouch() {
        final SelectSetting selectDialog;
        if (minlen >= 600) {
            selectDialog = new SelectSetting(this, R.style.popupdialog, mgr, this);
            Window win = selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes(); //取得对话框当前的参数
            int[] location = new int[2];
            imgSetting.getLocationOnScreen(location);
            params.x = 80; //对话框窗口为屏幕窗口将以下面的x,y为左上角的坐标值
            params.y = (int) (location[1] + 30 * rate_ppi2px);
            if (rate_ppi2px >= 2)
                params.y = location[1] - 15;
            win.setAttributes(params);
            win.setGravity(Gravity.LEFT | Gravity.TOP);
        } else {
            selectDialog = new SelectSetting(this, R.style.dialog, mgr, this);
            Window win = selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.width = display.getWidth();
            params.height = display.getHeight();
            win.setAttributes(params);
            win.setGravity(Gravity.TOP);
        }
        popWindowID = 3;
        dialogSetting = selectDialog;
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();

        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogSetting = null;
                popWindowID = -1;
                if (selectDialog.thumbSizeChanged) OnBookThumbChange();
            }
        });

        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogSetting = null;
                popWindowID = -1;
                if (selectDialog.thumbSizeChanged) OnBookThumbChange();
            }
        });

        return false;

    }
    /**
     * Large screens place the help popup at a fixed left of 80 px, with its top taken from
     * imgHelp. Small screens get a full-display dialog pinned to the top.
     */
    private boolean OnHelpTouch()
    {
        SelectHelp selectDialog;
        if(minlen >= 600){
            selectDialog = new SelectHelp(this,R.style.popupdialog);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes(); //取得对话框当前的参数
            int[] location = new int[2];
            imgHelp.getLocationOnScreen(location);
            params.x=80; //对话框窗口为屏幕窗口将以下面的x,y为左上角的坐标值
            params.y=(int)(location[1]+30*rate_ppi2px);
            if(rate_ppi2px>=2)
                params.y=location[1]-15;
            win.setAttributes(params);
            win.setGravity(Gravity.LEFT | Gravity.TOP);
        }else{
            selectDialog = new SelectHelp(this, R.style.dialog);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.width=display.getWidth();
            params.height=display.getHeight();
            win.setAttributes(params);
            win.setGravity(Gravity.TOP);
        }
        popWindowID=4;
        dialogHelp=selectDialog;
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();

        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogHelp=null;
                popWindowID=-1;
            }
        });

        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogHelp=null;
                popWindowID=-1;
            }
        });
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //import book
    private boolean autoImportBooks()
    {
        // Looks in offlinebooks/zips under the external storage root. It returns true only when
        // zips were found and the import prompt was shown.
        String strRoot = Environment.getExternalStorageDirectory().getPath();
        List<String>filesList=null;
        filesList = filehelper.folderScan(strRoot+"/offlinebooks/zips", ".zip");
        if(filesList.size()==0)
        {
            return false;
        }
        else
        {
            ImportBooks();
            return true;
        }

    }
    /**
     * The prompt cannot be dismissed without choosing. The import runs on a daemon thread, and
     * m_importting stays true until MSG_IMPORT_BOOK_COMPLETE, so OnRefTouch will not prompt again
     * in the meantime.
     */
    private void ImportBooks()
    {
        // Accepting starts importZipBook on a new daemon thread. Later just cancels, and the
        // prompt can appear again from the refresh icon.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("New publication is detected。 Do you want to import it ?")
                .setCancelable(false).setPositiveButton("Import", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        m_importting=true;

                        m_LoadZipThread=new Thread(new Runnable(){
                            @Override
                            public void run() {
                                importZipBook();
                            }});
                        m_LoadZipThread.setDaemon(true);
                        m_LoadZipThread.start();

                        dialog.dismiss();
                    }
                }).setNegativeButton("Later", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //add book start
    private boolean OnRefTouch()
    {
        // Needs external storage. With no zips, a MSG_IMPORT_FAILED_NOFILE toast is shown; otherwise the import prompt
        // opens.
        if(!filehelper.isSDCardAvalible())
        {
            showNoSDCardAlert("An SD card is be required to run import book!");
            return false;
        }
      if(!m_importting) {

            List<String> filesList = null;
            filesList = filehelper.folderScan(SystemConfig.getInstance().zipRoot(), ".zip");
            if (filesList.size() == 0) {
                m_hHandler.obtainMessage(IConstDefine.MSG_IMPORT_FAILED_NOFILE).sendToTarget();
            } else {
                ImportBooks();
            }
        }
        return false;
    }
    //add book end
    private boolean OnCategoryTouch()
    {
        // Anchored on imgCategory with the same formula as the add popup. A chosen category comes
        // back through OnBookCategoryChange.
        SelectCategory selectDialog;
        if(minlen >= 600){
            selectDialog = new SelectCategory(this,R.style.popupdialog,mgr,this);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes(); //取得对话框当前的参数
            int[] location = new int[2];
            imgCategory.getLocationOnScreen(location);
            params.x=80;
            params.x=(int)(location[0]+imgCategory.getWidth()*rate_ppi2px/2-29*rate_ppi2px-15);
            params.y=(int)(location[1]+30*rate_ppi2px);
            if(rate_ppi2px>=2)
                params.y=location[1]-15;
            win.setAttributes(params);
            win.setGravity(Gravity.LEFT | Gravity.TOP);
        }else{
            selectDialog = new SelectCategory(this, R.style.dialog, mgr, this);
            Window win=selectDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.width=display.getWidth();
            params.height=display.getHeight();
            win.setAttributes(params);
            win.setGravity(Gravity.TOP);
        }
        popWindowID=5;
        dialogCategory=selectDialog;
        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.show();

        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogCategory=null;
                popWindowID=-1;
            }
        });

        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogCategory=null;
                popWindowID=-1;
            }
        });
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //gui operator
    private void addMenuTouchEvent()
    {
        // The browser, add, sort, delete and refresh icons are optional in the layout. The add
        // icon checks external storage before opening its dialog.
        imgBrowser=(ImageView)findViewById(R.id.browser);
        if(imgBrowser!=null)
        {
            imgBrowser.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return OnBrowserTouch();
                }
            });
        }

        imgAdd=(ImageView)findViewById(R.id.add);
        if(imgAdd!=null)
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            rate_ppi2px = displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            imgAdd.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(!filehelper.isSDCardAvalible())
                    {
                        showNoSDCardAlert("An SD card is be required to run download book!");
                        return false;
                    }
                    else
                    return OnNewBookTouch();
                }
            });
        }

        imgSort=(ImageView)findViewById(R.id.sort);
        if(imgSort!=null)
        {
            imgSort.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return OnSortTouch();
                }
            });
        }

        imgDelete=(ImageView)findViewById(R.id.del);
        if(imgDelete!=null)
        {
            imgDelete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return OnDeleteTouch();
                }
            });
        }

        imgHelp=(ImageView)findViewById(R.id.help);
        imgHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return OnHelpTouch();
            }
        });

        imgRef=(ImageView)findViewById(R.id.ref);
        if(imgRef!=null)
        {
            imgRef.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return OnRefTouch();
                }
            });
        }

        imgSetting=(ImageView)findViewById(R.id.setting);
        imgSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return OnSettingTouch();
            }
        });

        imgCategory=(ImageView)findViewById(R.id.cate);
        imgCategory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return OnCategoryTouch();
            }
        });
    }

    @SuppressLint("ParserError")
    public static int getScreenOrient(Activity activity) {
        // A requested landscape or portrait value is returned as is. Any other value is replaced
        // by the current display shape: width below height gives portrait, and a square screen
        // gives landscape.
        int orient = activity.getRequestedOrientation();
        if (orient != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();
            orient = screenWidth < screenHeight ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return orient;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //implement ihome
    @Override
    public void OnBookDelete(int book_id)
    {
        // Interrupts the book's download thread and drops its entry. The break right after remove
        // ends the for-each loop before it could touch the changed list.
        for(ThreadWrap item:downloadList)
        {
            if(item.thread_id==book_id )
            {
                if(item.thread!=null)
                {
                    item.thread.interrupt();
                    downloadList.remove(item);
                    break;
                }
            }
        }
        // The row, the folder and the grid item are removed. Outside app mode the shelf is also
        // reloaded.
        ObjBook book=new ObjBook();book.id=book_id;
        mgr.deleteBook(book);
        filehelper.delete_book_dir(String.valueOf(book_id));
        gridAdapter.deleteBook(book_id);
        if(!SystemConfig.getInstance().appMode)
            loadbooks(m_category_id);
    }

    /**
     * The drag positions are not used; the reload takes its order from the database.
     */
    @Override
    public void OnBookOrderChange(int dragSrcPosition,int dragPosition) {
        loadbooks(m_category_id);
    }


    /**
     * Only the category row is removed. m_category_id and the current list are left as they are.
     */
    @Override
    public void OnCategoryDelete(int id) {
        ObjCategory category=new ObjCategory();
        category.id=id;
        mgr.deleteCategory(category);
    }

    /**
     * Stops the server and closes the database, then ends the whole process, which also ends any
     * daemon download or import thread.
     */
    @Override
    protected void onDestroy() {
        if(httpd!=null){
            httpd.stop();
        }
        super.onDestroy();
        System.out.println("Main Activity Destroy");
        mgr.closeDB();
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    @Override
    public void OnBookThumbChange() {
        loadbooks(m_category_id);
    }

    /**
     * In app mode, a book tied to a product that exists but is not bought does nothing, and so
     * does a book with complete 0. A book whose product id has no row is opened.
     */
    @Override
    public void OnBookClick(ObjBook item) {
        if(SystemConfig.getInstance().appMode){
            if(item.IAPItemID.length()>0)
            {
                ObjProduct product = mgr.queryProductByID(item.IAPItemID);
                if(product!=null&&!product.isBought){
                    return;
                }
            }
            if(item.complete==0){
                return;
            }
        }
        // Before opening, the book is marked not new, saved, and announced with
        // MSG_BOOK_UPDATEPREVIEW.
        item.setIsNew(false);
        mgr.updateBook(item);
        MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_UPDATEPREVIEW, item, 0, 0);
        Intent intent=new Intent(this,Browser.class);
        intent.putExtra("book_id", item.id);
        intent.putExtra("ObjBook",item);
        intent.putExtra("port",m_HttpdPort);
        startActivityForResult(intent, 0);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }

    /**
     * The new category is shown at once and saved as the "category" setting that getCategoryID
     * reads at the next start.
     */
    @Override
    public void OnBookCategoryChange(int category_id) {
        m_category_id=category_id;
        loadbooks(m_category_id);
        saveSetting(category_id);
    }

    /**
     * Adds a "category" setting row through mgr. It is skipped when mgr is missing.
     */
    private void saveSetting(int index)
    {
        if(mgr!=null)
        {
            ObjSetting setting=new ObjSetting("category",String.valueOf(index));
            mgr.addSetting(setting);
        }
    }
    private int getCategoryID()
    {
        // Returns the first "category" setting as an int, or 0 when none exists or mgr is missing.
        if(mgr!=null)
        {
            List<ObjSetting> settings=null;
            int index=0;
            settings=mgr.querySettings();
            for(ObjSetting setting:settings)
            {
                if("category".equals(setting.key)){
                    return Integer.parseInt(setting.value);
                }
            }
            return index;
        }
        return 0;
    }

    @Override
    public void OnNewBookDownloaded(int book_id) {
        // The grid item is set to state 1 first, then the whole list is rebuilt from the database.
        gridAdapter.updateItem(book_id,1);
        loadbooks(m_category_id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Purchase results claimed by the shop stop here. Any other result reloads the shelf on
        // RESULT_OK and replaces openUrlString with the returned "open_url", or clears it when no
        // data came back.
        if(!shop.handleActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
            if(resultCode==RESULT_OK)
            {
                loadbooks(m_category_id);
            }
             openUrlString=null;
            if(data!=null)
                openUrlString=data.getExtras().getString("open_url");
        }
    }

    @Override
    public void OnNewBookDownloadStart(int book_id) {
        // Reloading picks up the new row and its download state.
        loadbooks(m_category_id);
    }

    @Override
    public void OnDownloadProgress(int book_id, int progress) {
        // Progress is mirrored into the cached book, the grid, and in app mode the cover flow. A
        // book deleted while its download was fetching a file is no longer cached.
        ObjBook book=DBManager.getInstance().getBook(book_id);
        if(book!=null)
            book.downloadProgress=progress;
        gridAdapter.setProgress(book_id,progress);
        if(SystemConfig.getInstance().appMode)
            coverFlow.setDownloadProgress(book_id,progress);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On small screens each open popup is stretched to the new display size and pinned to the
        // top, and the all-books dialog is closed. After the framework update, the next grid
        // layout schedules a reload 1 s later so columns fit the new orientation.
        System.out.println("configuration changed");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if(minlen < 600 && getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
            System.out.println("device portait ......");
        }
        if(minlen < 600)
        {
            if(dialogAddbook!=null)
            {
                Window win=dialogAddbook.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();//取得对话框当前的参数
                params.width=display.getWidth();
                params.height=display.getHeight();
                win.setAttributes(params);//设置对话框的参数,可以动态的改变对话框的显示效果
                win.setGravity(Gravity.TOP);//对话框内容将显示在屏幕上部
            }
            if(dialogAllBook!=null)
            {
                dialogAllBook.dismiss();
                dialogAllBook=null;
            }
            if(dialogCategory!=null)
            {Window win=dialogCategory.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();//取得对话框当前的参数
                params.width=display.getWidth();
                params.height=display.getHeight();
                win.setAttributes(params);//设置对话框的参数,可以动态的改变对话框的显示效果
                win.setGravity(Gravity.TOP);}//对话框内容将显示在屏幕上部

            if(dialogDelete!=null)
            {Window win=dialogDelete.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();//取得对话框当前的参数
                params.width=display.getWidth();
                params.height=display.getHeight();
                win.setAttributes(params);//设置对话框的参数,可以动态的改变对话框的显示效果
                win.setGravity(Gravity.TOP);}//对话框内容将显示在屏幕上部

            if(dialogHelp!=null)
            {Window win=dialogHelp.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();//取得对话框当前的参数
                params.width=display.getWidth();
                params.height=display.getHeight();
                win.setAttributes(params);//设置对话框的参数,可以动态的改变对话框的显示效果
                win.setGravity(Gravity.TOP);}//对话框内容将显示在屏幕上部

            if(dialogSetting!=null)
            {
                Window win=dialogSetting.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();//取得对话框当前的参数
                params.width=display.getWidth();
                params.height=display.getHeight();
                win.setAttributes(params);//设置对话框的参数,可以动态的改变对话框的显示效果
                win.setGravity(Gravity.TOP);//对话框内容将显示在屏幕上部
            }
            if(dialogSort!=null)
            {
                Window win=dialogSort.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();//取得对话框当前的参数
                params.width=display.getWidth();
                params.height=display.getHeight();
                win.setAttributes(params);//设置对话框的参数,可以动态的改变对话框的显示效果
                win.setGravity(Gravity.TOP);//对话框内容将显示在屏幕上部
            }
        }

        super.onConfigurationChanged(newConfig);

        // One-shot listener: it removes itself after the first layout following the change.
        this.gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                m_hHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadbooks(m_category_id);
                    }
                },1000);
                v.removeOnLayoutChangeListener(this);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    public void OnUnzipProgress(int progress,int bookid) {

        // Called from the import thread. It is forwarded as MSG_DOWNLOADING so the progress reaches
        // the views on the main thread.
        m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOADING,bookid,progress).sendToTarget();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //message handler
    Handler m_hHandler =new Handler(){

        // The handler is created while the activity is constructed on the main thread, so every
        // message it handles, including those from worker threads, runs there.
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case IConstDefine.MSG_IMPORT_FAILED_NOFILE:
                {
                    Toast.makeText(DorveVoActivity.this, "no zip file in zip foler!",Toast.LENGTH_LONG).show();
                }
                break;
                case IConstDefine.MSG_IMPORT_FAILED_NOVALIDFILE:
                {
                    Toast.makeText(DorveVoActivity.this, "no valid zip file in zips foler!",Toast.LENGTH_LONG).show();
                }
                break;
                // Updates and reloads the grid for the finished book, then frees its slot in
                // downloadList so a later download of the same id can start.
                case IConstDefine.MSG_DOWNLOAD_SUCCESS: {
                    OnNewBookDownloaded(msg.arg1);

                    Toast.makeText(DorveVoActivity.this, "Download success!",Toast.LENGTH_LONG).show();
                    for(ThreadWrap item:downloadList)
                    {
                        if(item.thread_id==msg.arg1)
                        {
                            downloadList.remove(item);
                            break;
                        }
                    }
                }
                break;
                case IConstDefine.MSG_DOWNLOAD_FAILED: {
                    ObjBook book = mgr.getBook(msg.arg1);
                    String errorMsg=book.name + " Download failed, ";
                    // Only the folder is removed here; the database row stays. arg2
                    // FILE_ERROR_NOSPACE, FILE_ERROR_NODATA and FILE_ERROR_PARSE select the toast,
                    // and any other code shows none.
                    filehelper.delete_book_dir(String.valueOf(book.id));
                    if(msg.arg2==IConstDefine.FILE_ERROR_NOSPACE)
                    {
                        Toast.makeText(DorveVoActivity.this, errorMsg +"SD card no more space to download the book!",Toast.LENGTH_LONG).show();
                    }
                    else if(msg.arg2==IConstDefine.FILE_ERROR_NODATA){
                        Toast.makeText(DorveVoActivity.this,errorMsg +"Access network error",Toast.LENGTH_LONG).show();
                    }
                    else if(msg.arg2==IConstDefine.FILE_ERROR_PARSE){
                        Toast.makeText(DorveVoActivity.this,errorMsg+ getString(R.string.ParseDownloadFileError),Toast.LENGTH_LONG).show();

                    }

                    for(ThreadWrap item:downloadList)
                    {
                        if(item.thread_id==book.id)
                        {
                            downloadList.remove(item);
                            break;
                        }
                    }
                    MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_DOWNLOADFAILED,book,0,0);
                }
                break;
                case IConstDefine.MSG_DOWNLOADING: {
                    OnDownloadProgress(msg.arg1, msg.arg2);
                }
                break;

                // The new row is shown before its unzip starts, so progress messages have an item
                // to update. Its id also goes into bookid_list.
                case IConstDefine.MSG_IMPORT_BOOK:
                {
                    if(msg.obj!=null) {
                        ObjBook book=(ObjBook)msg.obj;
                        bookid_list.add(String.valueOf(book.id));
                        gridAdapter.addItem(new GridInfo(book,book.name,null,book.id,book.complete,""));
                    }
                }
                break;
                case IConstDefine.MSG_IMPORT_SUCCESS://complete import book
                {
                    OnNewBookDownloaded(msg.arg1);
                }
                break;
                // Removes the row, folder and grid item of the failed import. A toast appears only
                // for FILE_ERROR_NOSPACE, so a thumbnail write failure with another code removes
                // the book silently.
                case IConstDefine.MSG_IMPORT_FAILED_NOSPACE://import error
                 {
                   ObjBook book = new ObjBook();
                   book.id = msg.arg1;      ///error bookid;
                   mgr.deleteBook(book);
                   filehelper.delete_book_dir(String.valueOf(book.id));
                   gridAdapter.deleteBook(book.id);
                   if(msg.arg2==IConstDefine.FILE_ERROR_NOSPACE)
                       Toast.makeText(DorveVoActivity.this, "SD card no more space to import the book!",Toast.LENGTH_LONG).show();
                }
                break;
                // Clearing m_importting lets the refresh icon prompt again. arg1 carries the count
                // of books imported.
                case IConstDefine.MSG_IMPORT_BOOK_COMPLETE://import success
                {
                    m_importting=false;
                    Toast.makeText(DorveVoActivity.this, "Successfully imported "+msg.arg1 +" books",Toast.LENGTH_LONG).show();
                }
                break;
                // Sent after a server update. It rebuilds the shelf and rechecks whether the
                // restore button should show.
                case MessageQueue.MSG_BOOK_UPDATEFROMSERVER://refresh grid & coverflow
                {
                    loadbooks(m_category_id);
                    updateRestoreUI();
                }
                break;
                // Downloads requested elsewhere go through download_goon, so the
                // one-thread-per-book rule still holds.
                case MessageQueue.MSG_BOOK_REQUESTDOWNLOAD://start download book
                {
                    ObjBook book =(ObjBook)msg.obj;
                    download_goon(book);
                }
                break;
                case MessageQueue.MSG_BOOK_REQUESTOPEN://read book on position
                {
                    ObjBook book =(ObjBook)msg.obj;
                    OnBookClick(book);
                }
                break;
                case MessageQueue.MSG_SERVER_UPDATEERROR://message error when check book version on the fly
                {
                    // Shows at most one failure toast until the next pull sets showUpdateError
                    // again.
                    if(SystemConfig.getInstance().showUpdateError){
                        Toast.makeText(DorveVoActivity.this, "Fail to update books from server: "+msg.arg1,Toast.LENGTH_LONG).show();
                        SystemConfig.getInstance().showUpdateError=false;
                    }
                }
            }
        }
    };
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //warning message
    private void showNoSDCardAlert(String msg)
    {
        // Modal notice that must be acknowledged with OK. It changes no state.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No SD card");
        builder.setIcon(R.drawable.alert);
        builder.setMessage(msg)
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        // The book folders are checked again each time the screen returns. In app mode the
        // products and the book list are also refreshed from the server.
        makeBookDir();
       if(SystemConfig.getInstance().appMode) {
           shop.updateAllProducts();
           mgr.updateBookFromServer();
       }
        super.onResume();
    }

    /**
     * Path of the file that makeBookDir asks the media scanner to index.
     */
    String szFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/offlinebooks/zips/readme.txt";
    /**
     * On a background thread, prepares the offline book root. If that fails, it stops. If it
     * succeeds, it writes the file and asks for szFile to be indexed twice, through MediaScanner
     * and through the scan broadcast.
     */
    private void makeBookDir()
    {
        final DorveVoActivity activity = this;
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                //prepare offline book schema
                if( !filehelper.make_book_rootdir())
                {
                    return;
                }else{
                    filehelper.writeFile();
                    MediaScanner scanner=new MediaScanner(activity);
                    scanner.scanFile(szFile,null);
                    scanFile(new File(szFile));
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }
    //ask the media scanner to index the file
    public void scanFile(File downloadedFile){
        // Sends the standard media scanner broadcast for the file's URI.
        Uri contentUri = Uri.fromFile(downloadedFile);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //download book method
    private void test()
    {
        String strRoot = Environment.getExternalStorageDirectory().getPath();
        ArrayList<String> buttonsList = new ArrayList<String>();
        try {
            if(filehelper.isFileExist(strRoot+"/offlinebooks/.nomedia/"+String.valueOf(32)+"/data/buttons.xml")) {
                buttonsList = (ArrayList<String>) SAXTemplateService.readButtons(new FileInputStream(strRoot + "/offlinebooks/.nomedia/" + String.valueOf(32) + "/data/buttons.xml"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(String item:buttonsList)
        {
            System.out.println("item:::::::::" + item);
        }
        ObjBook book=new ObjBook();
        book.id=32;
        book.download_url="http://books.example/demo/pro";
        Thread downloadThread=new Thread(new BookDownloadThread(book,book.id,book.download_url,templates,mgr, m_hHandler));
        ThreadWrap wrap=new ThreadWrap();
        wrap.thread_id=book.id;
        wrap.thread=downloadThread;
        downloadList.add(wrap);
        downloadThread.setDaemon(true);
        downloadThread.start();
    }


    @Override
    public void OnBookDownloadClick(ObjBook item) {
        download_goon(item);
    }

    @Override
    public void OnBookBuyClick(ObjBook item) {
        shop.purchase(item);
    }

    /**
     * Shares the help popup's placement: a fixed left of 80 px and a top taken from imgHelp's
     * position.
     */
    public void subscribeClick(View v){
        SubscribeView view=new SubscribeView(this);
        Window win=view.getWindow();
        WindowManager.LayoutParams params = win.getAttributes(); //取得对话框当前的参数
        int[] location = new int[2];
        imgHelp.getLocationOnScreen(location);
        params.x=80;
        params.y=(int)(location[1]+30*rate_ppi2px);
        if(rate_ppi2px>=2)
            params.y=location[1]-15;
        win.setAttributes(params);
        win.setGravity(Gravity.LEFT | Gravity.TOP);
        view.setCanceledOnTouchOutside(true);
        view.show();
    }
    private void initViewSwitch(){
        // Calls the listener once by hand so the current checked button is applied and saved right
        // away.
        viewSwitchGroup=(RadioGroup)findViewById(R.id.viewSwitchGroup);
        viewSwitchGroup.setOnCheckedChangeListener(this);
        onCheckedChanged(viewSwitchGroup,viewSwitchGroup.getCheckedRadioButtonId());
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        // Shows the chosen view and saves it as "isDefaultCoverFlow". An id matching neither
        // button, such as -1 from a cleared group, commits no change.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(radioGroup==viewSwitchGroup){
            if(checkedId==R.id.covertFlowView){
                gridView.setVisibility(View.GONE);
                coverFlow.setVisibility(View.VISIBLE);
                editor.putBoolean("isDefaultCoverFlow", true);

            }else if(checkedId==R.id.listView){
                gridView.setVisibility(View.VISIBLE);
                coverFlow.setVisibility(View.GONE);
                editor.putBoolean("isDefaultCoverFlow", false);

            }
        }

        editor.commit();
    }

    @Override
    public void onClick(View view) {
        // The switch button flips by the grid's current visibility, updates its icon to the other
        // mode and saves the choice. The restore button starts a restore only when the shop says
        // one is possible.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(view.getId()==R.id.switchView){
            if(gridView.getVisibility()==View.VISIBLE){
                gridView.setVisibility(View.GONE);
                coverFlow.setVisibility(View.VISIBLE);
                switchViewButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.listview));
                editor.putBoolean("isDefaultCoverFlow", true);
            }else{
                gridView.setVisibility(View.VISIBLE);
                coverFlow.setVisibility(View.GONE);
                switchViewButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.coverflow));
                editor.putBoolean("isDefaultCoverFlow", false);
            }

            editor.commit();
        }else if(view.getId()==R.id.restoreMenu){
            if(shop.canRestore()){
                shop.restore();
                Toast.makeText(DorveVoActivity.this, R.string.BeginRestore,Toast.LENGTH_LONG).show();
            }

        }
    }

    private LinearLayout splash;
    private static final int STOPSPLASH = 1000;
    /**
     * On STOPSPLASH the splash stays another 2 s, then it is hidden and its bitmap is recycled,
     * which is safe only because the splash view is gone. If category 0 then holds exactly one
     * book with no product id and no download url, that book opens directly.
     */
    private Handler splashHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if(msg.what == STOPSPLASH){
                //time counter
                SystemClock.sleep(2000);
                splash.setVisibility(View.GONE);
                ImageView launchImage = (ImageView) findViewById(R.id.splashImage);
                BitmapDrawable img=(BitmapDrawable)launchImage.getDrawable();
                img.getBitmap().recycle();
                //auto load book
                if(mgr.queryBooks(0).size()==1){
                    ObjBook book=mgr.queryBooks(0).get(0);
                    if(book.IAPItemID.length()==0&&book.download_url.length()==0){
                        OnBookClick(mgr.queryBooks(0).get(0));
                    }
                }
            }
            super.handleMessage(msg);
        }
    };
}
