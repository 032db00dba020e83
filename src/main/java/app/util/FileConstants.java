/*
 * Builds fixed file paths and a file Uri in the app's external files directory once, when the
 * class is first used; DisplayUtils.appContext must be set before then.
 */
package app.util;

import android.net.Uri;

import java.io.File;

public abstract class FileConstants {
    public static final String tempFacePath;               // 头像文件缓存在固定路径
    public static final String gePngPath;
    public static final Uri tempFaceUri; // 图片Uri
    public static String idKey = "id";
    public static String socialTipViewTypeKey = "STRING_SOCIAL_TIP_LIST_VIEW_TYPE";
    public static String socialTipCheckIdKey = "STRING_SOCIAL_TIP_LIST_CHECK_ID";
    static {
        tempFacePath = DisplayUtils.appContext.getExternalFilesDir("").getAbsolutePath() + "/tempface.png";
        gePngPath = DisplayUtils.appContext.getExternalFilesDir(null).getAbsolutePath() + "/geheat.png";

        // The Uri is built from tempFacePath, so both name the same file.
        tempFaceUri = Uri.fromFile(new File(tempFacePath).getAbsoluteFile());
    }
}
