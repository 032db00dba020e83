/*
 * Callbacks for a wheel view's value changes and for the end of its scrolling.
 */
package app.util2;

import com.tortavia.cling.util.WheelView;

/**
 * Listener for WheelView events.
 */
public interface WheelListener {

	public void onWheelChanged(WheelView wheel);

	public void onWheelScrollEnd(WheelView wheel);
}
