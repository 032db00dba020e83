/*
 * Holds overridable theme style ids as public statics; resetResourceIds restores the defaults.
 */
package resources;

import com.tortavia.cling.R;

public abstract class ResourceIds {

    public static int defaultStyle = R.style.Theme_GuaideSdk_NoActionBar_Translucent;
	public static int titleStyle = R.style.Theme_GuaideSdk_Title;
    public static int dialogStyle = R.style.Theme_GuaideSdk_Dialog;


    /**
     * Reassigns the same ids as the field initializers.
     */
    public static void resetResourceIds() {
        defaultStyle = R.style.Theme_GuaideSdk_NoActionBar_Translucent;
        titleStyle = R.style.Theme_GuaideSdk_Title;
        dialogStyle = R.style.Theme_GuaideSdk_Dialog;
    }

}
