/*
 * Blurs a bitmap with RenderScript's intrinsic blur and returns the result in a new mutable copy,
 * leaving the input's pixels as they were.
 */
package com.tortavia.cling.util.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public abstract class RenderScriptBlur {
  public static Bitmap blurBitmap(Context context, Bitmap sentBitmap, int radius) {
    // The copy keeps the input's config and becomes the output target, so the caller then owns two
    // bitmaps.
    Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

    RenderScript rs = RenderScript.create(context);
    Allocation input =
        Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
    Allocation output = Allocation.createTyped(rs, input.getType());
    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
    script.setRadius(radius);
    script.setInput(input);
    script.forEach(output);
    output.copyTo(bitmap);

    return bitmap;
  }
}
