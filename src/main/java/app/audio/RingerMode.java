/*
 * Silences the ringer and later puts back the earlier mode, but only when one of the DisplayUtils
 * mute-device checks holds. muteRinger stores the current mode in the shared static savedMode
 * before forcing silent. restoreRingerMode writes that value back and resets it to -1, so each
 * restore is meant to follow a mute.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;

import app.util.DisplayUtils;

public abstract class RingerMode {

    /**
     * The value -1 means no mode is saved. setRingerMode2 skips it, so a restore without an
     * earlier mute leaves the ringer unchanged.
     */
    private static int savedMode = -1;

    private static int getRingerMode2(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        return ringerMode;
    }

    public static void restoreRingerMode(Context context){
        if(DisplayUtils.isMuteDeviceOne() || DisplayUtils.isMuteDeviceTwo() || DisplayUtils.isMuteDeviceThree() || DisplayUtils.isMuteDeviceFour()
                || DisplayUtils.isMuteDeviceFive() || DisplayUtils.isMuteDeviceSix() || DisplayUtils.isMuteDeviceSeven() || DisplayUtils.isMuteDeviceEight()
                || DisplayUtils.isMuteDeviceNine() || DisplayUtils.isMuteDeviceTen() ||
                DisplayUtils.isMuteDeviceEleven()){
            setRingerMode2(context, savedMode);
            savedMode = -1;
        }
    }

    private static void setRingerMode2(Context context, int newMode){
        if(newMode!=-1) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(newMode);
        }
    }

    public static void muteRinger(Context context){
        if(DisplayUtils.isMuteDeviceOne() || DisplayUtils.isMuteDeviceTwo() || DisplayUtils.isMuteDeviceThree() || DisplayUtils.isMuteDeviceFour()
                || DisplayUtils.isMuteDeviceFive() || DisplayUtils.isMuteDeviceSix() || DisplayUtils.isMuteDeviceSeven() || DisplayUtils.isMuteDeviceEight()
                || DisplayUtils.isMuteDeviceNine() || DisplayUtils.isMuteDeviceTen() ||
                DisplayUtils.isMuteDeviceEleven()){
            // The mode must be read before the silent write, or the saved mode would always be
            // silent.
            savedMode=getRingerMode2(context);
            setRingerMode2(context,AudioManager.RINGER_MODE_SILENT);
        }
    }
}
