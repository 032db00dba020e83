/*
 * Holds an update entry read from a config map: version string, time as a float, package size,
 * download URL and description. A null map leaves the strings null and the numbers zero.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.Map;

/**
 * 记录产品版本升级信息
 */
public class VersionInfo {

    public String version;          // 版本号
    public float time;              // 时间
    public long size;               // 版本包大小
    public String url;              // 下载链接
    public String description;      // 描述

    public VersionInfo(Map config) {
        parse(config);
    }

    public void parse(Map config) {
        if (config != null) {
            url = DisplayUtils.getString(config, "url");
            version = DisplayUtils.getString(config, "version");
            time = DisplayUtils.getFloat(config, "time");
            size = DisplayUtils.getLong(config, "size");
            description = DisplayUtils.getString(config, "desc");
        }
    }
}
