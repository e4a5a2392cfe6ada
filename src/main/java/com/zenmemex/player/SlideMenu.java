/*
 * Reads menu items from an XML resource once, at construction, and addMenuItem can append more.
 * show builds fresh views from the current list each time it opens, laying a dimmed backdrop and a
 * left-hand panel over the activity's content. Tapping an entry closes the panel and then passes
 * the entry's id to the callback, while tapping the backdrop only closes it. The overlay field
 * doubles as the open flag, so show while open does nothing.
 */
package com.zenmemex.player;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

// A menu panel that slides in from the left over the activity's content
public class SlideMenu {

	/**
	 * The menu XML's attributes are looked up in this namespace, as android:id, android:title and
	 * android:icon.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public static class SlideMenuItem {
		public int id;
		public Drawable icon;
		public String label;
	}

	private final Activity activity;
	private final SlideMenuInterface.OnSlideMenuItemClickListener callback;
	private final int slideDuration;
	private final ArrayList<SlideMenuItem> menuItems = new ArrayList<>();
	private Typeface font;
	private FrameLayout overlay;

	public SlideMenu(Activity activity, int menuResource, SlideMenuInterface.OnSlideMenuItemClickListener callback, int slideDuration) {
		this.activity = activity;
		this.callback = callback;
		this.slideDuration = slideDuration;
		readMenu(menuResource);
	}

	// The items that the menu resource declares come first
	private void readMenu(int menuResource) {
		// Any failure while parsing is printed and swallowed. The items read before the failure
		// stay in the list.
		try {
			XmlResourceParser parser = activity.getResources().getXml(menuResource);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					SlideMenuItem item = new SlideMenuItem();
					// A missing id, title resource or icon resource reads as 0.
					item.id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
					int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
					// A title given as a string resource is resolved. A literal title is used as
					// written, and an item with no title gets a null label.
					item.label = titleRes != 0 ? activity.getString(titleRes) : parser.getAttributeValue(ANDROID_NS, "title");
					int iconRes = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
					item.icon = iconRes != 0 ? activity.getResources().getDrawable(iconRes) : null;
					menuItems.add(item);
				}
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFont(Typeface font) {
		this.font = font;
	}

	public void addMenuItem(SlideMenuItem item) {
		menuItems.add(item);
	}

	public void show() {
		if (overlay != null) {
			return;
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// 12 dp converted to pixels for the screen's density. It is used both for entry padding
		// and for the gap between icon and text.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());

		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		for (final SlideMenuItem item : menuItems) {
			TextView entry = new TextView(activity);
			entry.setText(item.label);
			entry.setTypeface(font);
			entry.setTextColor(Color.WHITE);
			entry.setGravity(Gravity.CENTER_VERTICAL);
			entry.setPadding(padding, padding, padding, padding);
			entry.setCompoundDrawablePadding(padding);
			entry.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu is closed before the callback runs, so a callback that calls show
					// again starts from a closed menu.
					hide();
					callback.onSlideMenuItemClick(item.id);
				}
			});
			panel.addView(entry);
		}

		ScrollView scroller = new ScrollView(activity);
		// The colour resource holds hex digits without the leading #, so the # is added before
		// parsing.
		scroller.setBackgroundColor(Color.parseColor("#" + activity.getString(R.string.app_base_color)));
		scroller.addView(panel);

		overlay = new FrameLayout(activity);
		overlay.setBackgroundColor(0x88000000);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		// The panel takes three quarters of the content width; for example, 1080 px gives 810 px.
		// Before layout the width is 0, so the panel wraps its entries instead.
		int width = content.getWidth() > 0 ? content.getWidth() * 3 / 4 : ViewGroup.LayoutParams.WRAP_CONTENT;
		overlay.addView(scroller, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The panel starts one full panel width to the left and slides to rest over slideDuration
		// milliseconds. The backdrop does not move.
		TranslateAnimation slideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
		slideIn.setDuration(slideDuration);
		scroller.startAnimation(slideIn);
	}

	private void hide() {
		if (overlay != null) {
			((ViewGroup) overlay.getParent()).removeView(overlay);
			overlay = null;
		}
	}
}
