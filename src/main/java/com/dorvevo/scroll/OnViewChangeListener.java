package com.dorvevo.scroll;

/**
 * Callback that receives the index of the page now shown.
 */
public interface OnViewChangeListener {
	/**
	 * 通知当前页面索引
	 * @param currentView
	 */
	 public void OnViewChange(int currentView); 
}
