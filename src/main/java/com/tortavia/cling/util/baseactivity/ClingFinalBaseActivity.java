/*
 * Abstract base that adds nothing to ClingCommentActivity for its subclasses.
 */
package com.tortavia.cling.util.baseactivity;

public abstract class ClingFinalBaseActivity extends ClingCommentActivity {
}
