/*
 * Stand-in for AMap's native map renderer, not AMap: a Robolectric shadow of AMap#getMapScreenShot.
 * On the host the renderer never draws, so the snapshot the trail screens wait for (to show, save and
 * share the route) would never come; this hands the listener a plain grey picture, as the renderer
 * hands a drawn one, through both callbacks. Tests register it with
 * @Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps.AMap").
 */
package com.tortavia.stub.map;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.amap.api.maps.AMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AMap.class, isInAndroidSdk = false)
public class ShadowAMap {
    @Implementation
    protected void getMapScreenShot(AMap.OnMapScreenShotListener listener) {
        Bitmap shot = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.LTGRAY);
        listener.onMapScreenShot(shot);
        listener.onMapScreenShot(shot, 1);
    }
}
