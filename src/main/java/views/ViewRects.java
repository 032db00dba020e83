/*
 * Converts a view's bounds into the coordinate space of one of its ancestors.
 */
package views;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * View bounds in the coordinates of an ancestor.
 */
public abstract class ViewRects {
    public static Rect getRelativeRect(ViewGroup parent, View child) {
        Rect rect = new Rect();
        // The drawing rect is in the child's own coordinates, including its scroll offset. The
        // offset call then adds each layout step up to parent, which must be an ancestor of child.
        child.getDrawingRect(rect);
        parent.offsetDescendantRectToMyCoords(child, rect);
        return rect;
    }
}
