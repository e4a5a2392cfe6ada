package com.zenmemex.player;

public interface SlideMenuInterface
{
	/**
	 * Callback for clicks on slide-menu items.
	 */
	public static interface OnSlideMenuItemClickListener
	{
		/**
		 * Called when a menu item was clicked.
		 * @param itemPosition position of the clicked menu item
		 * */
		void onSlideMenuItemClick( int itemPosition );
	}

}
