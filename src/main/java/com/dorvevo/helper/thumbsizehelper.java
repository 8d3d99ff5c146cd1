/*
 * Maps a page-location index to a thumbnail size, converts it with ViewUtility.getPx and halves it
 * on small screens.
 */
package com.dorvevo.helper;

import android.graphics.Point;

import com.dorvevo.SystemConfig;
import com.dorvevo.util.ViewUtility;

public class thumbsizehelper {
	
	public static Point getThumbSize( int nPageLocation )
	{
		Point pt = new Point(150,195);
		// Indexes 0 to 3 give growing sizes; any other index keeps the 150x195 default.
		switch (nPageLocation) {
        case 0:
        	 pt = new Point(150,195);
        	break;
        case 1:
        	pt = new Point(180,240);
       	break;
        case 2:
        	pt = new Point(220,286);
       	break;
        case 3:
        	pt = new Point(250,325);
       	break;
        default:
           	break;  
        }
		Point pt1 = new Point( ViewUtility.getPx(pt.x,SystemConfig.getInstance().mainContext), ViewUtility.getPx(pt.y,SystemConfig.getInstance().mainContext) );
		if (SystemConfig.getInstance().smallScreen)
			pt1 = new Point(pt1.x/2, pt1.y/2);
		return pt1;
	}
}
