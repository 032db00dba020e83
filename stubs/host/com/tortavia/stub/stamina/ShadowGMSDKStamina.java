/*
 * Stand-in for the stamina SDK's missing native library libMain_jni, not that library: a Robolectric
 * shadow of GMSDKStamina's jni* methods (registered in robolectric.properties; Robolectric turns its
 * System.loadLibrary("Main_jni") into a no-op once the class is shadowed). The licence URLs point at
 * LicenceServer on loopback, which always refuses; the record keys are an RSA pair made per process.
 * The stamina maths itself is not rebuilt: without a licence it answers -1.
 */
package com.tortavia.stub.stamina;

import android.util.Base64;

import com.belbemex.gomoresdk.GMSDKStamina;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GMSDKStamina.class)
public class ShadowGMSDKStamina {
    private static final String[] PLATFORMS = {"android", "ios", "cling", "runmore", "", "", "web"};
    private static KeyPair keys;

    private static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                keys = g.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    @Implementation
    protected String jniCloudUrl(int platform) {
        return LicenceServer.get().url((platform >= 4 && platform <= 5 ? "remote/" : "local/") + platform);
    }

    @Implementation
    protected String jniPlatformKey(int platform) {
        return platform >= 0 && platform < PLATFORMS.length && !PLATFORMS[platform].isEmpty() ? PLATFORMS[platform] : null;
    }

    @Implementation
    protected String jniClientId() {
        return "cling-android";
    }

    @Implementation
    protected String jniDeviceKey() {
        return "gomore_stamina_records";
    }

    @Implementation
    protected String jniJsonKey(int mask) {
        return mask == 1 ? "vdot" : mask == 2 ? "q" : mask == 3 ? "kltvo2max" : null;
    }

    @Implementation
    protected String jniPrivateKey() {
        return Base64.encodeToString(keys().getPrivate().getEncoded(), Base64.NO_WRAP);
    }

    @Implementation
    protected String jniPublicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The answers below stay -1 whatever the check said. */
    @Implementation
    protected void jniCheckSuccess() {
    }

    @Implementation
    protected void jniCheckFail() {
    }

    @Implementation
    protected void jniInitUser(int age, int gender, int weight, int height, int restHr, int activityType, int fat,
                               double vdot, double q, int kltvo2max, double stress, double vo2max) {
    }

    @Implementation
    protected double jniANow(long maxHr) {
        return -1;
    }

    @Implementation
    protected double jniBNow(long maxHr) {
        return -1;
    }

    @Implementation
    protected double jniAnaerobicFromElapsedSeconds(long elapsedSeconds) {
        return -1;
    }
}
