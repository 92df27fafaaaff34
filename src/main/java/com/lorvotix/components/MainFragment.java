package com.lorvotix.components;

/**
 * Implemented by fragments whose pages can be picked from outside, such as the side panel list;
 * the position is a page index.
 */
public interface MainFragment {

	/**
	 * Navigates to the given page.
	 */
	public void goToPage(int position);
}
