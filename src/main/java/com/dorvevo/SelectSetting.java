/*
 * A dialog for choosing one of four thumbnail sizes, shown as a segmented row of four TextViews
 * above a preview ImageView. When it opens, getThumbIndex reads the stored "thumb" setting,
 * defaulting to 1, and setButtonSelect applies it. setButtonSelect clears all four segments,
 * highlights the chosen one, resizes the preview and sets the label. Each segment click applies
 * and saves its index and, when a main-view sink exists, raises thumbSizeChanged for the owner to
 * read. Of the sink callbacks, only OnDragDropItem does anything: it swaps book order in the
 * database and notifies the main view.
 */
package com.dorvevo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjSetting;
import com.dorvevo.helper.thumbsizehelper;

import java.util.Iterator;
import java.util.List;

public class SelectSetting extends Dialog implements IListViewSink, IDragListViewSink {

	DBManager mgr = null;
	private IMainViewSink mainViewSink = null;
	
	private TextView txtSmall = null;
	private TextView txtMeidum = null;
	private TextView txtLarge = null;
	private TextView txtCustom = null;
	
	private ImageView thumbImageView = null;
	private TextView settingTextView = null;
	
	private Button btnBack = null;
	
	/**
	 * Public flag for the owner to check. It is raised only when mainViewSink is non-null and is
	 * never cleared here.
	 */
	public boolean thumbSizeChanged = false;
	
	public SelectSetting(Context context) {
		super(context);
	}
	
	public SelectSetting(Context context, int theme, DBManager mgr, IMainViewSink mainViewSink) {
		super(context, theme);
		this.mgr = mgr;
		this.mainViewSink = mainViewSink;
	}
	
	private void closeDialog() {
		dismiss();
	}
	
	/**
	 * Edits the LayoutParams the layout already gave the image. setLayoutParams re-applies them so
	 * the new size takes effect.
	 */
	private void setImageViewParams(ImageView image, int width, int height){
		
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		lp.width = width;
		lp.height = height;
		image.setLayoutParams(lp);
	}
	
	/**
	 * Stores the index as text under the "thumb" key, which getThumbIndex reads back.
	 */
	private void saveSetting(int idx) {
		if (mgr != null) {
			ObjSetting thumb = new ObjSetting("thumb", String.valueOf(idx));
			mgr.addSetting(thumb);
		}
	}
	
	/**
	 * All segments are reset first so that only one ends up highlighted. The outer segments use
	 * left and right shapes, the middle two use mid shapes.
	 */
	private void setButtonSelect(int idx) {
		txtSmall.setBackgroundResource(R.drawable.leftbutton);			//设置背景 按钮形式
		txtMeidum.setBackgroundResource(R.drawable.midbutton);			
		txtLarge.setBackgroundResource(R.drawable.midbutton);
		txtCustom.setBackgroundResource(R.drawable.rightbutton);			
		
		txtSmall.setTextColor(Color.BLACK);	//设置按钮文字颜色
		txtMeidum.setTextColor(Color.BLACK);
		txtLarge.setTextColor(Color.BLACK);
		txtCustom.setTextColor(Color.BLACK);
		
		// The preview size comes from thumbsizehelper. The label text below is fixed per case and
		// is not computed from that size.
		Point size = thumbsizehelper.getThumbSize(idx);
		setImageViewParams(thumbImageView, size.x, size.y);
		
		switch (idx) {
		case 0:
			txtSmall.setBackgroundResource(R.drawable.leftbuttonslt);
			txtSmall.setTextColor(Color.WHITE);
			settingTextView.setText("Thumbnail size: 150 x 150");
			break;
		case 1:
			txtMeidum.setBackgroundResource(R.drawable.midbuttonslt);
			txtMeidum.setTextColor(Color.WHITE);
			settingTextView.setText("Thumbnail size: 180 x 180");
			break;
		case 2:
			txtLarge.setBackgroundResource(R.drawable.midbuttonslt);
			txtLarge.setTextColor(Color.WHITE);
			settingTextView.setText("Thumbnail size: 220 x 220");
			break;
		case 3:
			txtCustom.setBackgroundResource(R.drawable.rightbuttonslt);
			txtCustom.setTextColor(Color.WHITE);
			settingTextView.setText("Thumbnail size: 250 x 250");
			break;
		// An index outside 0–3 leaves every segment unselected and the label unchanged, though the
		// preview is still resized.
		default:
			break;
		}
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        setContentView(R.layout.slt_setting);

        btnBack = (Button)findViewById(R.id.backbutton);
		if(btnBack != null){
			btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					closeDialog();
				}			
			});			
		}
        
		thumbImageView = (ImageView) findViewById(R.id.thum);
		thumbImageView.setOnTouchListener(new MulitPointTouchListener());
		
		settingTextView = (TextView) findViewById(R.id.setting_title);
		
		txtSmall = (TextView)findViewById(R.id.small_text);
		txtSmall.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				setButtonSelect(0);
				saveSetting(0);
				
				if (mainViewSink != null) {
					thumbSizeChanged = true;
				}
				
			}			
		});	
		
		txtMeidum = (TextView)findViewById(R.id.medidum_text);
		txtMeidum.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				setButtonSelect(1);
				saveSetting(1);
				
				if (mainViewSink != null) {
					thumbSizeChanged = true;
				}
				
			}			
		});	
		
		txtLarge = (TextView)findViewById(R.id.large_text);
		txtLarge.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				setButtonSelect(2);
				saveSetting(2);
				
				if (mainViewSink != null) {
					thumbSizeChanged = true;
				}
				
			}			
		});	
		
		txtCustom = (TextView)findViewById(R.id.custom_text);
		txtCustom.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				setButtonSelect(3);
				saveSetting(3);
				
				if (mainViewSink != null) {
					thumbSizeChanged = true;
				}
				
			}			
		});	
		
		// Must run after all the lookups above, because setButtonSelect touches every segment, the
		// preview and the label.
		setButtonSelect(getThumbIndex());
    }
	
	/**
	 * The first setting with key "thumb" wins, and a non-numeric value makes parseInt throw.
	 * Without a manager or a stored entry, it returns 1, the second segment.
	 */
	private int getThumbIndex() {
		if (mgr != null) {
			List<ObjSetting> settings = mgr.querySettings();
			Iterator<ObjSetting> it = settings.iterator();
			while(it.hasNext()) {
				ObjSetting setting = it.next();
				if ("thumb".equals(setting.key)) {
					return Integer.parseInt(setting.value);
				}
			}
		}
		
		return 1;
	}
	
	@Override
	public void OnItemClick(int book_id) {
		
	}

	/**
	 * Passes the two drag positions, not book ids, both to swapBookSortID and to
	 * OnBookOrderChange. Nothing happens without a manager.
	 */
	@Override
	public void OnDragDropItem(int book1, int book2, int dragSrcPosition, int dragPosition) {
		if (mgr != null) {
	   		mgr.swapBookSortID(dragSrcPosition, dragPosition);
	   		
	   		if (mainViewSink != null) {
	   			mainViewSink.OnBookOrderChange(dragSrcPosition, dragPosition);
	   		}
	   	}
	}

	@Override
	public void OnItemDelect(int id) {
	}

	@Override
	public void OnChnageBookCategory(ObjBook book) {
	}

}
