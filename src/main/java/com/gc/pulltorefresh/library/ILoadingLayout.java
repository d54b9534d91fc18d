package com.gc.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	/**
	 * Set the label that displays the date/time the view was last updated. You
	 * can call this method with <var>null</var> to clear the content.
	 * 
	 * @param label
	 *            - Label to set
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Set the Drawable that should be used in the Loading Layout.
	 * 
	 * @param drawable
	 *            - Drawable to display
	 */
	public void setLoadingDrawable(Drawable drawable);

	/**
	 * Set's the label shown when the user has pulled the Layout enough to
	 * refresh. You should call this method with a String the describes this
	 * action, for example 'Release to Refresh'.
	 * 
	 * @param releaseLabel
	 *            - The Label to display
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set's the label shown when the user has not pulled enough to refresh. You
	 * should call this method with a String the describes this action, for
	 * example 'Pull to Refresh'.
	 * 
	 * @param pullLabel
	 *            - The Label to display
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Set's the label shown when the View is actually refreshing. You should
	 * call this method with a String the describes this action, for example
	 * 'Refreshing...'.
	 * 
	 * @param refreshingLabel
	 *            - The Label to display
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);
	
	/**
	 * Set the Text to show when the Layout is being refreshed. You should call
	 * this method with the String you wish to be displayed.
	 * 
	 * @param noticeText
	 *            - Text to display
	 */
	public void setNoticeLabel(CharSequence noticeText);

	/**
	 * Set text typeface.
	 * 
	 * @param tf
	 */
	void setTextTypeface(Typeface tf);

}
