/*
 * Stand-in for AMap's native map renderer, not AMap: a Robolectric shadow of AMap#getMapScreenShot.
 * On the host the renderer never draws, so the snapshot the trail screens wait for (to show, save and
 * share the route) would never come; this hands the listener a plain grey picture the size of the
 * screen (a full-screen map view), as the renderer hands a drawn one, through both callbacks. Tests register it with
 * @Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps.AMap").
 */
package com.tortavia.stub.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.amap.api.maps.AMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AMap.class, isInAndroidSdk = false)
public class ShadowAMap {
    @Implementation
    protected void getMapScreenShot(AMap.OnMapScreenShotListener listener) {
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        Bitmap shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.LTGRAY);
        // Both callbacks fire before this returns, on the caller's thread; AMap calls them later,
        // once its map has drawn.
        listener.onMapScreenShot(shot);
        listener.onMapScreenShot(shot, 1);
    }
}
