/*
 * A Runnable that refreshes book preview images. For each book id in the dictionary, it either
 * asks DBManager to load a missing preview or loads the existing one and scales it to its
 * ImageView's width. Scaled bitmaps go into a pool and are applied in one batch on the UI thread,
 * by posting to the first view's parent. Setting isStop ends the loop before the next book.
 */
package com.dorvevo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.util.BitmapUtil;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

final class  UpdatePreviewThread implements Runnable {
	
	private Dictionary<Integer,ImageView> _views;
	/**
	 * Volatile so that a stop request made from another thread is seen by the loop.
	 */
	public volatile boolean isStop = false;
	
	public UpdatePreviewThread(Dictionary<Integer,ImageView> views){
		_views = views;
	}

	@Override
	public void run() {
		
		Enumeration<Integer> allBooks =_views.keys();
		DBManager man = DBManager.getInstance();
		final Dictionary<ImageView, Bitmap> bmpPool = new Hashtable<ImageView, Bitmap>();
		while(allBooks.hasMoreElements()){
			if(isStop){
				return;
			}
			try{
				Integer bookID = allBooks.nextElement();
				final ImageView imageView = _views.get(bookID);
				ObjBook book = man.getBook(bookID);
				Log.v("UpdatePreview", "UpdatePreview for book:"+bookID);
				// When the preview is not yet present, only loading is requested and nothing goes
				// into the pool, so that view is left alone on this pass.
				if(!man.checkBookPreview(book)){
					man.loadBookPreview(book);	
				}else{
					Bitmap bmp =  book.loadPreview(SystemConfig.getInstance().mainContext);

					if(bmp==null){
						bmpPool.put(imageView,null);
						continue;
					}
					
					// Keeps the aspect ratio: a 200x300 bitmap for a view 100 wide scales to
					// 100x150.
					float rate = (float)bmp.getHeight()/bmp.getWidth();
					
					int width = imageView.getLayoutParams().width;
					int height = (int) (width*rate);
					
					Bitmap scaleBmp = BitmapUtil.scaleToSize(bmp, width, height);
					bmp.recycle();
					bmpPool.put(imageView, scaleBmp);
					
				}		
			}catch(Exception e){
				Log.v("UpdatePreview", "error");
				e.printStackTrace();
			}
		}
		
		if(bmpPool.size()>0)
		{
			// Posting to a parent view moves the work onto the UI thread; which view's parent is
			// used does not matter, as Hashtable keys have no set order.
			ImageView view = bmpPool.keys().nextElement();
			View parent = (View) view.getParent();
			parent.post(new Runnable(){
				@Override
				public void run() {
					Enumeration<ImageView> views = bmpPool.keys();
					while(views.hasMoreElements()){
						ImageView imageView = views.nextElement();
						Bitmap bmp = bmpPool.get(imageView);
						// Recycles the bitmap the view is currently showing before replacing it.
						Drawable drawable = imageView.getDrawable();
						if(drawable instanceof BitmapDrawable){
							BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
							Bitmap bitmap = bitmapDrawable.getBitmap();
							if(bitmap != null){
								bitmap.recycle();
								imageView.setImageBitmap(null);
							}
						}
						if(bmp==null){
							imageView.setBackgroundColor(Color.WHITE);
							return;
						}
						
						
						imageView.setBackgroundColor(Color.TRANSPARENT);
				        Matrix m = imageView.getImageMatrix();
				        
				        // Maps the bitmap, enlarged by scaledDensity, onto a rectangle aligned to
				        // the bottom of the view, centred, through the image matrix.
				        RectF drawableRect = new RectF(0, 0,bmp.getWidth()*SystemConfig.getInstance().displayMetrics.scaledDensity,bmp.getHeight()*SystemConfig.getInstance().displayMetrics.scaledDensity);
				        RectF viewRect = new RectF(0, imageView.getLayoutParams().height-bmp.getHeight(),imageView.getLayoutParams().width,imageView.getLayoutParams().height);
				        m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
				        imageView.setScaleType(ImageView.ScaleType.MATRIX);
				        imageView.setImageMatrix(m);
							
						imageView.setImageBitmap(bmp);
					}
				}
			});
		}
		
	}

	
	
	
}
