/*
 * Resizes bitmaps and, in trial mode, stamps a diagonal text watermark into an image file in
 * place. AddWaterMask draws the text on a transparent layer the size of the image, rotates that
 * layer onto a mutable copy of the image, and rewrites the file as JPEG.
 */
package com.dorvevo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.dorvevo.SystemConfig;

import java.io.FileOutputStream;

public class BitmapUtil {

	
	 /**
     * 缩放图片尺寸
     * @param from
     * @param w
     * @param h
     * @return
     */
    public static Bitmap scaleToSize(Bitmap from, int w, int h) {

    	Point fixSize = new Point();

    	// The longer side decides which bound is used: a 400x200 bitmap with w=100 becomes 100x50,
    	// while portrait or square input uses h, so a 200x400 bitmap with h=100 becomes 50x100.
    	if(from.getWidth() > from.getHeight()) {
    		float rate = (float) from.getHeight() / (float) from.getWidth();
    		fixSize.x = w;
    		fixSize.y = (int) (w * rate);
    	}else {
    		float rate = (float) from.getWidth() / (float) from.getHeight();
    		fixSize.x = (int) (h * rate);
    		fixSize.y = h;
    	}

    	return Bitmap.createScaledBitmap(from, fixSize.x, fixSize.y, true);
    }
    
    /**
     * 添加水印
     * @param file
     */
	public static void AddWaterMask(String file) {    	
		SystemConfig config=SystemConfig.getInstance();
    	if (config.isTrial) {
    		try{
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig= Bitmap.Config.ARGB_8888;
                Bitmap srcBmp = BitmapFactory.decodeFile(file, options);
                // A Canvas needs a mutable bitmap, and a decoded one may be immutable, so the
                // pixels are copied before the source is recycled.
                Bitmap bmp=srcBmp.copy(Bitmap.Config.ARGB_8888, true);
                srcBmp.recycle();
                Bitmap mask = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                		Bitmap.Config.ARGB_8888);
                Canvas cmask = new Canvas(mask);
    
                Paint p = new Paint();
                int cal = 230;
                p.setColor(Color.argb(cal, 255, 255, 255));
    
                //缩放字体大小
                float scale = 0.08F;
    
                // Text size follows image width, so a 1000px-wide image gets 80px text.
                p.setTextSize(bmp.getWidth() * scale);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    
                p.setFlags(Paint.ANTI_ALIAS_FLAG);
    
                String str = "DemoStudio Trial Version";
                p.measureText(str);
    
                Rect bounds = new Rect();
                p.getTextBounds("I", 0, 1, bounds);
                p.setTextAlign(Paint.Align.CENTER);
                // CENTER alignment centres the text horizontally, and the baseline moves down by
                // half the height of a capital letter so the line sits near the middle.
                cmask.translate(cmask.getWidth() / 2, cmask.getHeight() / 2 + (bounds.bottom - bounds.top) / 2);
                cmask.drawText(str, 0, 0, p);
    
                Canvas canvas = new Canvas(bmp);
                // Rotating 315 degrees about the centre lays the centred text along a diagonal.
                canvas.rotate(315, canvas.getWidth() / 2, canvas.getHeight() / 2);
                canvas.drawBitmap(mask, 0, 0, p);
    
                // The JPEG overwrites the source file, and any exception along the way is ignored.
                FileOutputStream out = new FileOutputStream(file);
    
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                mask.recycle();
                bmp.recycle();
    		}catch(Exception ex){
    		}
    	}
	}
}
