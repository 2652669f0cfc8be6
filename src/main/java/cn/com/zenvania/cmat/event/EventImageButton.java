/*
 * Wires an ImageButton so that a highlight drawable shows as the background of a paired
 * ImageSwitcher while the button has focus or is pressed, and is removed otherwise.
 */
package cn.com.zenvania.cmat.event;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;

import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.utils.CLog;

/**
 * imageButton 获取焦点事件的公共函数
 */

public class EventImageButton extends Activity {
	/**
	 * Calling this again on the same button replaces its earlier focus listener instead of adding
	 * a second one.
	 */
	public void getFocusEvent(final ImageButton imageButton,
			final ImageSwitcher imageSwitcher) {
		imageButton
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							imageSwitcher
									.setBackgroundResource(R.drawable.mouseon);
						} else {
							// A resource id of 0 removes the background entirely.
							imageSwitcher
									.setBackgroundResource(0);
						}
					}
				});
	}
	
	public void getTouchEvent(final ImageButton imageButton,
			final ImageSwitcher imageSwitcher){
		imageButton
		.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					imageSwitcher
							.setBackgroundResource(R.drawable.mouseon);
					CLog.v("play", "-----");
				} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
					imageSwitcher
							.setBackgroundResource(0);
				}
				// Returning false leaves the touch unconsumed, so the button's own press and click
				// handling still runs.
				return false;
			}
		});
		
	}
}
