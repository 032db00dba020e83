/*
 * Holds one watch face entry parsed from a map: an id, download URL, code, preview URL and a
 * count. downloadState starts at 0 and parse never touches it, so only callers change it. Through
 * compareTo, instances sort by faceId in descending order.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.Map;

/**
 * 手表表盘信息
 */
public class ClockFaceModel implements Comparable {
    public int faceId; // 手表表盘ID
    public String url;               // 表盘下载链接
    public String code;              // 表盘文件摘要
    public int count;
    public int downloadState;
    public String previewUrl;
    // 1 when the band shows this face
    public int matched;

    public ClockFaceModel(Map faceMap) {
        downloadState = 0;
        parse(faceMap);
    }

    /**
     * Returns face.faceId minus this.faceId. For this 3 and face 5 the result is 2, so this face
     * sorts after the higher id.
     */
    public int compareByFaceId(ClockFaceModel face) {
        return face.faceId - faceId;
    }

    public void parse(Map face) {
        if (face != null) {
            faceId = DisplayUtils.getInt(face, "faceid");
            url = DisplayUtils.getString(face, "url");
            code = DisplayUtils.getString(face, "code");
            previewUrl = DisplayUtils.getString(face, "preview");
            count = DisplayUtils.getInt(face, "");
        }
    }

    @Override
    public int compareTo(Object another) {
        return compareByFaceId((ClockFaceModel) another);
    }

    @Override
    public String toString() {
        return "ClockFaceModel{" +
                "faceid=" + faceId +
                ", strUrl='" + url + '\'' +
                ", strCode='" + code + '\'' +
                ", count=" + count +
                ", downloadstate=" + downloadState +
                '}';
    }
}
