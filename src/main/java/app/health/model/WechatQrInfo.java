/*
 * Holds a QR code entry for a device, read from a map as a MAC address, a QR code URL and an extra
 * string. parse never sets file, so only callers fill it.
 */
package app.health.model;

import app.util.DisplayUtils;
import java.util.Map;

/**
 * @brief 微信二维码列表字段存档
 *     1.MAC地址
 *     2.二维码URL
 */
public class WechatQrInfo {

    private final String TAG = WechatQrInfo.class.getSimpleName();

    public String mac;          // 手表MAC地址
    public String url;          // 网络二维码URL
    public String file;
    public String extra;

    public WechatQrInfo() {

    }

    public void parse(Map data) {
        if (data != null) {
            mac = DisplayUtils.getString(data, "mac");
            url = DisplayUtils.getString(data, "qrcode");
            extra = DisplayUtils.getString(data, "");
        }
    }

    @Override
    public String toString() {
        // Prints mac, url and file; extra is left out.
        return "Wechat list: " + "Mac: " + mac + ", url: " + url + ", file: " + file;
    }

    public WechatQrInfo(Map data) {
        parse(data);
    }
}
