/*
 * Helpers for view hierarchies and sizing: a recursive check for whether a view lies anywhere
 * under a group, an aspect-preserving fit into a parent size, and conversions between pixels and
 * dip using the display density.
 */
package com.dorvevo.util;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtility {

	public static boolean isSubView(ViewGroup parent, View child) {
		
		for(int i = 0 ; i < parent.getChildCount() ; i++) {
			
			View subv = parent.getChildAt(i);
			
			// The match is by reference, and nested groups are searched depth-first; the parent
			// itself never counts as its own subview.
			if(subv == child)
				return true;
			
			if(subv instanceof ViewGroup) {
				
				if(isSubView((ViewGroup) subv, child))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 适应View在父视图显示的尺寸
	 * @param originSize
	 * @param parentSize
	 * @return
	 */
	public static Point fitViewSize(Point originSize, Point parentSize) {
		
		float wRate = (float) originSize.x / (float) parentSize.x;
		float hRate = (float) originSize.y / (float) parentSize.y;
		
		
		
		// The dimension that overflows the parent most is pinned: origin 800x400 in parent 400x400
		// gives rates 2 and 1, so the result is 400x200.
		if(wRate > hRate) {
			
			int w = parentSize.x;
			
			float rate = (float) originSize.y / (float) originSize.x;
			int h = (int) (w * rate);
			
			return new Point(w, h);
		}
		else {
			
			int h = parentSize.y;
			
			float rate = (float) originSize.x / (float) originSize.y;
			int w = (int) (h * rate);
			
			return new Point(w, h);
		}
		
	}
	/**
	 * 返回dip值
	 * @param val
	 * @param context
	 * @return
	 */
	public static int getDip(int val, Context context){
		
		// A pixel value divided by the density is its dip value.
		return (int) (val / context.getResources().getDisplayMetrics().density);
	}
	/**
	 * 返回px值
	 * @param dp
	 * @param context
	 * @return
	 */
	public static int getPx(int dp, Context context){
		
		// The result is dp times density, truncated, so 10dp at density 1.5 gives 15px.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 
				dp, 
				context.getResources().getDisplayMetrics());
	}
}
