/*
 * Decides device compatibility by combining prefix checks on Build.MODEL with checks from
 * VersionUtil. Every model check upper-cases the model and tests a prefix, and an empty or null
 * model counts as no match.
 */
package app.util;

import android.os.Build;
import android.text.TextUtils;

public abstract class DeviceUtil {
    public static boolean isCompatDevice() {
        boolean result;
        // The Huawei MT7 check wins over everything else. Because && binds tighter than ||, the
        // legacy branch needs an MX5 or SM model: "SM-G920" on a legacy version gives true, and
        // the same model on neither version gives false.
        if (!isHuaweiMt7() && (VersionUtil.isNewerVersion() || VersionUtil.isLegacyVersion() && (isMx5() || isSamsung()))) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isHuawei() {
        String model = getModel();
        // Matches three prefixes, so "VTR-L09" counts as Huawei even without the word in the
        // model.
        return !TextUtils.isEmpty(model) && (model.toUpperCase().startsWith("HUAWEI".toUpperCase()) || model.toUpperCase().startsWith("STF-".toUpperCase()) || model.toUpperCase().startsWith("VTR-".toUpperCase()));
    }

    public static boolean isHuaweiMt7() {
        String model = getModel();
        return !TextUtils.isEmpty(model) && model.toUpperCase().startsWith("HUAWEI MT7");
    }

    public static boolean isMx5() {
        String model = getModel();
        return !TextUtils.isEmpty(model) && model.toUpperCase().startsWith("MX5");
    }

    public static boolean isSamsung() {
        String model = getModel();
        return !TextUtils.isEmpty(model) && model.toUpperCase().startsWith("SM");
    }

    public static boolean isSpecialBuild() {
        return VersionUtil.isLegacyVersion();
    }
}
