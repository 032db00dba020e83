/*
 * Maps a numeric message type to the string, drawable and color resource IDs and small category
 * codes used to present that message. Every method is a pure lookup on the same type codes and
 * returns -1 for a type it does not list, so callers must check for -1 before using the result as
 * a resource ID. Types 9 and 17 share the same texts throughout. Types 12 to 15 appear in no
 * method and always give -1.
 */
package app.util2;

import com.tortavia.cling.R;

// 消息资源工具类（消息类型到资源映射）
public abstract class MessageResources {

    // 获取消息标签资源
    public static int getLabelRes(int messageType) {
        // Types 10 and 16 have labels here even though some later lookups return -1 for them.
        switch (messageType) {
            case 1:
                return R.string.app_base_hh_label;
            case 2:
                return R.string.app_base_ll_label;
            case 3:
                return R.string.app_base_rest_label;
            case 4:
                return R.string.app_base_ideal_label;
            case 5:
                return R.string.app_base_sport_label;
            case 6:
                return R.string.app_base_fall_alarm;
            case 7:
                return R.string.app_base_farwalking_label;
            case 8:
                return R.string.app_base_steal_alarm;
            case 9:
            case 17:
                return R.string.app_base_unattached_label;
            case 10:
                return R.string.app_base_pain_label;
            case 11:
                return R.string.app_base_call_alarm;
            case 16:
                return R.string.app_base_out_alarm;
            case 18:
                return R.string.app_base_operation_label;
            case 19:
                return R.string.app_base_attached_label;
            case 20:
                return R.string.app_base_hrm_label;
            case 21:
                return R.string.app_base_connected_label;
            case 22:
                return R.string.app_base_disconnected_label;
            case 23:
                return R.string.app_base_disconnected_label_2;
            default:
                return -1;
        }
    }

    // 获取消息子类别
    public static int getCategory(int messageType) {
        // Groups types into 1 (types 1, 2, 3, 4 and 7), 2 (type 5) or 0 (the listed types from 6
        // up). Types 10 and 16 give -1.
        switch (messageType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                return 1;
            case 5:
                return 2;
            case 6:
            case 8:
            case 9:
            case 11:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return 0;
            default:
                return -1;
        }
    }

    // 获取消息描述资源
    public static int getDescriptionRes(int messageType) {
        // Same mapping as getLabelRes except that type 16 has no description and gives -1.
        switch (messageType) {
            case 1:
                return R.string.app_base_hh_description;
            case 2:
                return R.string.app_base_ll_description;
            case 3:
                return R.string.app_base_rest_description;
            case 4:
                return R.string.app_base_ideal_description;
            case 5:
                return R.string.app_base_sport_description;
            case 6:
                return R.string.app_base_fall_description;
            case 7:
                return R.string.app_base_farwalking_description;
            case 8:
                return R.string.app_base_steal_description;
            case 9:
            case 17:
                return R.string.app_base_unattached_description;
            case 10:
                return R.string.app_base_pain_description;
            case 11:
                return R.string.app_base_call_description;
            case 18:
                return R.string.app_base_operation_description;
            case 19:
                return R.string.app_base_attached_description;
            case 20:
                return R.string.app_base_hrm_description;
            case 21:
                return R.string.app_base_connected_description;
            case 22:
                return R.string.app_base_disconnected_description;
            case 23:
                return R.string.app_base_disconnected_description_2;
            default:
                return -1;
        }
    }

    // 获取消息方向
    public static int getDirection(int messageType) {
        // Returns 1 or 0 per type. Types 6, 7, 8 and 20 give 0. Types 10 and 16 have no case and
        // give -1.
        switch (messageType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 11:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
                return 1;
            case 6:
            case 7:
            case 8:
                return 0;
            case 20:
                return 0;
            default:
                return -1;
        }
    }

    // 获取消息提示资源
    public static int getHintRes(int messageType) {
        // Covers the same types as getLabelRes, including 16.
        switch (messageType) {
            case 1:
                return R.string.app_base_hh_hint;
            case 2:
                return R.string.app_base_ll_hint;
            case 3:
                return R.string.app_base_rest_hint;
            case 4:
                return R.string.app_base_ideal_hint;
            case 5:
                return R.string.app_base_sport_hint;
            case 6:
                return R.string.app_base_fall_hint;
            case 7:
                return R.string.app_base_farwalking_hint;
            case 8:
                return R.string.app_base_steal_hint;
            case 9:
            case 17:
                return R.string.app_base_unattached_hint;
            case 10:
                return R.string.app_base_pain_hint;
            case 11:
                return R.string.app_base_call_hint;
            case 16:
                return R.string.app_base_out_hint;
            case 18:
                return R.string.app_base_operation_hint;
            case 19:
                return R.string.app_base_attached_hint;
            case 20:
                return R.string.app_base_hrm_hint;
            case 21:
                return R.string.app_base_connected_hint;
            case 22:
                return R.string.app_base_disconnected_hint;
            case 23:
                return R.string.app_base_disconnected_hint_2;
            default:
                return -1;
        }
    }

    // 获取消息图标资源
    public static int getIconRes(int messageType) {
        // Several types share one icon: 1 and 2 use the ECG button, 8 and 10 the temperature
        // button, 18 and 19 one icon, and 21 to 23 the wristband icon.
        switch (messageType) {
            case 1:
            case 2:
                return R.drawable.button_ecg;
            case 3:
                return R.drawable.button_spo;
            case 4:
                return R.drawable.button_pressure;
            case 5:
                return R.drawable.icon_sport;
            case 6:
                return R.drawable.icon_fall;
            case 7:
                return R.drawable.icon_activity;
            case 8:
            case 10:
                return R.drawable.button_temperature;
            case 9:
            case 17:
                return R.drawable.button_message_center;
            case 11:
                return R.drawable.button_call;
            case 16:
                return R.drawable.icon_out;
            case 18:
            case 19:
                return R.drawable.icon_rush;
            case 20:
                return R.drawable.icon_hrm;
            case 21:
            case 22:
            case 23:
                return R.drawable.icon_wristband;
            default:
                return -1;
        }
    }

    // 获取消息大图标资源
    public static int getLargeIconRes(int messageType) {
        // Types 1, 2, 3 and 11 give the ring drawable; 6, 8 and 16 give the temperature drawable;
        // every other type gives -1.
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            if (messageType == 6 || messageType == 8) {
                return R.drawable.temperature;
            } else if (messageType == 11) {
                return R.drawable.ring;
            } else if (messageType == 16) {
                return R.drawable.temperature;
            }
        } else {
            return R.drawable.ring;
        }
        return -1;
    }

    // 获取消息颜色资源
    public static int getColorRes(int messageType) {
        // Same grouping as getLargeIconRes: 1, 2, 3 and 11 give heart_rate_title, and 6, 8 and 16
        // give hearRate.
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            if (messageType == 6 || messageType == 8) {
                return R.color.hearRate;
            } else if (messageType == 11) {
                return R.color.heart_rate_title;
            } else if (messageType == 16) {
                return R.color.hearRate;
            }
        } else {
            return R.color.heart_rate_title;
        }
        return -1;
    }

    // 获取消息备用颜色资源
    public static int getAltColorRes(int messageType) {
        // Same grouping again, with the alternative colors: 1, 2, 3 and 11 give
        // oxygen_average_highlight, and 6, 8 and 16 give weight_highlight.
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            if (messageType == 6 || messageType == 8) {
                return R.color.weight_highlight;
            } else if (messageType == 11) {
                return R.color.oxygen_average_highlight;
            } else if (messageType == 16) {
                return R.color.weight_highlight;
            }
        } else {
            return R.color.oxygen_average_highlight;
        }
        return -1;
    }

    // 获取消息短标签资源
    public static int getShortLabelRes(int messageType) {
        // Trace of the nested tests: 1 gives the heart-rate title, 3 oxygen, 6 temperature, 8
        // steal and 16 out. Types 2 and 11 skip their inner blocks and fall through to the final
        // call title. Any other type gives -1.
        if (messageType != 1) {
            if (messageType != 2) {
                if (messageType != 3) {
                    if (messageType != 6) {
                        if (messageType != 8) {
                            if (messageType != 11) {
                                return messageType != 16 ? -1 : R.string.app_base_out_title;
                            }
                        } else {
                            return R.string.app_base_steal_title;
                        }
                    } else {
                        return R.string.app_base_temperature_title;
                    }
                } else {
                    return R.string.app_base_oxygen_title;
                }
            }
        } else {
            return R.string.app_base_heartrate_title;
        }
        return R.string.app_base_call_title;
    }

    // 获取消息图标可绘制资源
    public static int getDrawableRes(int messageType) {
        // Same nesting as getShortLabelRes: 1 gives ring_screen, 3 oxygen_screen, 6 fall_screen, 8
        // temperature_screen and 16 out_screen. Types 2 and 11 fall through to ecg_screen, and
        // others give -1.
        if (messageType != 1) {
            if (messageType != 2) {
                if (messageType != 3) {
                    if (messageType != 6) {
                        if (messageType != 8) {
                            if (messageType != 11) {
                                return messageType != 16 ? -1 : R.drawable.out_screen;
                            }
                        } else {
                            return R.drawable.temperature_screen;
                        }
                    } else {
                        return R.drawable.fall_screen;
                    }
                } else {
                    return R.drawable.oxygen_screen;
                }
            }
        } else {
            return R.drawable.ring_screen;
        }
        return R.drawable.ecg_screen;
    }

    // 获取消息提示语资源
    public static int getTipRes(int messageType) {
        // Covers exactly the same types as getHintRes, with 9 and 17 sharing one tip.
        switch (messageType) {
            case 1:
                return R.string.app_base_hh_tip;
            case 2:
                return R.string.app_base_ll_tip;
            case 3:
                return R.string.app_base_rest_tip;
            case 4:
                return R.string.app_base_ideal_tip;
            case 5:
                return R.string.app_base_sport_tip;
            case 6:
                return R.string.app_base_fall_tip;
            case 7:
                return R.string.app_base_farwalking_tip;
            case 8:
                return R.string.app_base_steal_tip;
            case 9:
            case 17:
                return R.string.app_base_unattached_tip;
            case 10:
                return R.string.app_base_pain_tip;
            case 11:
                return R.string.app_base_call_tip;
            case 16:
                return R.string.app_base_out_tip;
            case 18:
                return R.string.app_base_operation_tip;
            case 19:
                return R.string.app_base_attached_tip;
            case 20:
                return R.string.app_base_hrm_tip;
            case 21:
                return R.string.app_base_connected_tip;
            case 22:
                return R.string.app_base_disconnected_tip;
            case 23:
                return R.string.app_base_disconnected_tip_2;
            default:
                return -1;
        }
    }
}
