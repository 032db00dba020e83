/*
 * Deprecated concrete activity whose refresh does nothing.
 */
package com.tortavia.cling.util.baseactivity;

@Deprecated
public class ClingTempActivity extends ClingFinalBaseActivity {

  @Override
  protected void onRefresh() {

  }

}
