/*
 * Maps a sleep-movement level to a drawable id: 1, 2 and 3 each get their own icon, and any other
 * value gets the colour rest icon.
 */
package app.util2;

import com.tortavia.cling.R;

public abstract class IconResources {
	public static int getIconForLevel(int level) {
		switch (level) {
			case 1:
				return R.drawable.ic_sleep_movement_deep;
			case 2:
				return R.drawable.ic_sleep_movement_light;
			case 3:
				return R.drawable.ic_sleep_movement_rest;
			default:
				return R.drawable.ic_sleep_movement_rest_color;
		}
	}
}
