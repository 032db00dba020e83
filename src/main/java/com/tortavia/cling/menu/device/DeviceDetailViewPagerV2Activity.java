/*
 * Declares an activity on ClingBleBaseActivity that adds no members.
 */
package com.tortavia.cling.menu.device;

import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;

public class DeviceDetailViewPagerV2Activity extends ClingBleBaseActivity {
}
