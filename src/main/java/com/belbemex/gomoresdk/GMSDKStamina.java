/*
 * Runs a device verification check and sets up a native user model. The constructor reads encoded,
 * encrypted records from default shared preferences, each decrypting to token_name_count. If none
 * matches the given token and name, it adds one, then posts a verification request through
 * HttpRequester for the matching record. The async callbacks reset the count to 0 on success, or
 * raise it by one on error or failure and allow use while it stays at 10 or below. They report
 * through jniCheckSuccess or jniCheckFail and the caller's callback. initUser validates body
 * values, decrypts an info blob into three numbers and hands everything to jniInitUser.
 */
package com.belbemex.gomoresdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import callback.ResultCallback;
import crypto.Cipher;
import crypto.Codec;

public class GMSDKStamina {

    private SharedPreferences prefs;
    private int activityType;
    /**
     * Encoded strings kept under jniDeviceKey. The callbacks swap entries in this set, and
     * saveRecords writes the whole set back.
     */
    private Set records;
    /**
     * Count parsed from a decrypted record, or -1 when none has been parsed yet. The HTTP
     * callbacks read and bump it.
     */
    int stamina;

    public enum Gender {
        GMMale,
        GMFemale
    }

    public enum ActivityType {
        GMRunning,
        GMRunningIndoor,
        GMCycling,
        GMCyclingIndoor
    }

    public GMSDKStamina(final String name, final String clientID, final String userID, final String tokenID, Context context, final ResultCallback callback) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Starts as an empty set when nothing is stored under the key.
        records = prefs.getStringSet(jniDeviceKey(), new HashSet<String>());
        this.stamina = -1;
        boolean check = false;
        for (String record : (Iterable<String>) records) {

            // '_'로 세 부분으로 나뉘는 저장 내역이 있으면 저장 키 삭제
            if (record.split("_").length == 3) {
                // Only the preference entry is removed. The record stays in the in-memory set, so
                // a later saveRecords stores it again.
                prefs.edit().remove(jniDeviceKey()).apply();
                continue;
            }

            try {
                // Each record is Codec-decoded, then decrypted with the public key. Any failure,
                // such as too few parts or a non-numeric count, is swallowed and the record is
                // skipped.
                byte[] encrypted = Codec.decode(record);
                byte[] decrypted = Cipher.decrypt(encrypted, jniPublicKey());

                String r = new String(decrypted);
                String[] splits = r.split("_");
                String token = splits[0];
                String n = splits[1];
                // This is set for every record that parses. After the loop it holds the last
                // parsed record's count, not necessarily the matching one's.
                this.stamina = Integer.parseInt(splits[2]);

                if (token.equals(tokenID) && n.equals(name)) {
                    check = true;
                }

            } catch (Exception e) {
            }
        }

        // No record matches this token and name, so a new one is built from the current stamina.
        // For example, token t, name n and stamina -1 give t_n_-1 before encryption. If encryption
        // fails, the plain string is added as is.
        if (!check) {
            String strInit = tokenID + "_" + name + "_" + String.valueOf(stamina);
            try{
                byte[] encrypted = Cipher.encrypt(strInit.getBytes(), jniPrivateKey());
                strInit = Codec.encode(encrypted);
            }catch(Exception e){
            }

            records.add(strInit);
        }

        // The second pass finds the matching record and sends exactly one request; the break stops
        // after the first match.
        for (final String record : (Iterable<String>) records) {

            try {

                byte[] encrypted = Codec.decode(record);
                byte[] decrypted = Cipher.decrypt(encrypted, jniPublicKey());

                String r = new String(decrypted);
                String[] splits = r.split("_");
                // Records without exactly three parts are skipped here instead of throwing an
                // index error.
                if(splits.length!=3)
                    continue;;
                String tokenR = splits[0];
                String nameR = splits[1];
                // Overwritten again for each record, so when the match is reached stamina holds
                // that record's count.
                stamina = Integer.parseInt(splits[2]);

                if (tokenR.equals(tokenID) && nameR.equals(name)) {

                    String urlLocal = "";
                    String urlRemote = "";

                    // The local URL is chosen by matching name against platform keys 0, 1, 2, 3
                    // and 6. Any other name leaves it empty.
                    if(name.equals(jniPlatformKey(0))){
                        urlLocal = jniCloudUrl(0);
                    }
                    else if(name.equals(jniPlatformKey(1))){
                        urlLocal = jniCloudUrl(1);
                    }
                    else if(name.equals(jniPlatformKey(2))){
                        urlLocal = jniCloudUrl(2);
                    }
                    else if(name.equals(jniPlatformKey(3))){
                        urlLocal = jniCloudUrl(3);
                    }
                    else if(name.equals(jniPlatformKey(6))){
                        urlLocal = jniCloudUrl(6);
                    }

                    // A remote URL is set only for the jniClientId client with platform key 2 or
                    // 3. Otherwise it stays empty, and HttpRequester posts to the local URL alone.
                    if (clientID.equals(jniClientId()))
                    {
                        if(name.equals(jniPlatformKey(2))){
                            urlRemote = jniCloudUrl(4);
                        }
                        else if(name.equals(jniPlatformKey(3))){
                            urlRemote = jniCloudUrl(5);
                        }
                    }

                    // The request is asynchronous, so these callbacks run later on the main
                    // thread, after the constructor has returned.
                    HttpRequester httpReq = new HttpRequester();
                    httpReq.send(urlLocal, urlRemote, clientID, userID  , tokenID, jniPublicKey(),
                            new StaminaCallback() {
                        @Override
                        public void onSuccess() {
                            // Success stores a count of 0 in place of the matched record.
                            String strInit = tokenID + "_" + name + "_" + String.valueOf(0);
                            try{
                                byte[] encrypted = Cipher.encrypt(strInit.getBytes(), jniPrivateKey());
                                strInit = Codec.encode(encrypted);
                            }catch(Exception e){
                            }

                            records.remove(record);
                            records.add(strInit);
                            saveRecords();

                            jniCheckSuccess();
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int code) {

                            // Status 10006 fails at once and leaves the stored count untouched.
                            if(code == 10006) {
                                jniCheckFail();
                                callback.onError(20003);
                            }
                            else
                            {
                                // The count is -1 only when the matched record was created above
                                // with no parsed count. For example, a first run stores t_n_-1,
                                // and any server error then gives 20002.
                                if(GMSDKStamina.this.stamina==-1)
                                {
                                    jniCheckFail();
                                    callback.onError(20002);
                                }
                                else
                                {
                                    // Otherwise the count rises by one and is saved. A record at 9
                                    // becomes 10 and still succeeds; at 10 it becomes 11, which is
                                    // past 0..10 and reports 20003.
                                    GMSDKStamina.this.stamina++;
                                    String strInit = tokenID + "_" + name + "_" + String.valueOf(GMSDKStamina.this.stamina);

                                    records.remove(record);

                                    try {
                                        byte[] encrypted = Cipher.encrypt(strInit.getBytes(), jniPrivateKey());
                                        strInit = Codec.encode(encrypted);
                                    }catch(Exception e){
                                    }

                                    records.add(strInit);
                                    saveRecords();
                                    if (GMSDKStamina.this.stamina >= 0 && GMSDKStamina.this.stamina <= 10)
                                    {
                                        jniCheckSuccess();
                                        callback.onSuccess();
                                    } else if(GMSDKStamina.this.stamina > 10) {
                                        jniCheckFail();
                                        callback.onError(20003);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure() {

                            // Same counting as onError, used when no reply, no status field or
                            // unparsable JSON came back.
                            if(GMSDKStamina.this.stamina == -1)
                            {
                                jniCheckFail();
                                callback.onError(20002);

                            }
                            else
                            {
                                GMSDKStamina.this.stamina++;
                                String strInit = tokenID + "_" + name + "_" + String.valueOf(GMSDKStamina.this.stamina);
                                try{
                                    byte[] encrypted = Cipher.encrypt(strInit.getBytes(), jniPrivateKey());
                                    strInit = Codec.encode(encrypted);
                                }catch(Exception e){
                                }

                                records.remove(record);
                                records.add(strInit);
                                saveRecords();
                                if (GMSDKStamina.this.stamina >= 0 && GMSDKStamina.this.stamina <= 10)
                                {
                                    jniCheckSuccess();
                                    callback.onSuccess();
                                }
                                else if (GMSDKStamina.this.stamina > 10)
                                {
                                    jniCheckFail();
                                    callback.onError(20003);
                                }
                            }
                        }
                    });

                    break;
                }

            }
            catch (Exception e){
            }
        }
    }

    /**
     * commit writes synchronously, unlike the apply used for the key removal in the constructor.
     */
    private void saveRecords() {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putStringSet(jniDeviceKey(),records);
        prefEditor.commit();
    }

    public int initUser(int age, Gender gender, int weight, int height, int resthr, int fat, ActivityType type, int stress, String info, double vo2max, int maxhr, boolean manual) {

        // splits stays empty unless decoding, decryption and JSON parsing all succeed and all
        // three keys are present. An empty splits leads to 30005.
        String[] splits = {};
        try {
            byte[] decoded = Codec.decode(info);
            byte[] decrypted = Cipher.decrypt(decoded, jniPublicKey());
            String json = new String(decrypted);

            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.isNull(jniJsonKey(1)) && !jsonObject.isNull(jniJsonKey(2)) && !jsonObject.isNull(jniJsonKey(3))) {
                // The three values are joined with ':' and split again. A value that contains its
                // own ':' gives more than three parts and therefore 30005.
                info = jsonObject.getString(jniJsonKey(1)) + ":" + jsonObject.getString(jniJsonKey(2)) + ":" + jsonObject.getString(jniJsonKey(3));
                splits = info.split(":");
            }
        }
        catch (Exception e){
        }

        // Checks run in this order and return the first failing code: age 10..100 gives 30001,
        // weight 10..300 gives 30002, height 100..300 gives 30003, and fat above 100 gives 30004.
        if (age < 10 || age > 100) {
            return 30001;
        }

        if (weight < 10 || weight > 300) {
            return 30002;
        }

        if (height < 100 || height > 300) {
            return 30003;
        }

        if (fat > 100) {
            return 30004;
        }

        if (splits.length != 3) {
            return 30005;
        } else {
            // These parse calls sit outside the try, so a non-numeric part throws to the caller
            // instead of returning a code.
            double vdot = Double.parseDouble(splits[0]);
            double q = Double.parseDouble(splits[1]);
            int kltvo2max = Integer.parseInt(splits[2]);

            if (vdot <= 0)
                return 30005;

            if (q <= 0)
                return 30005;

            if (kltvo2max <= 0)
                return 30005;

            // Any gender other than GMMale, including null, maps to 0.
            int gender2 = 0;
            if (gender == Gender.GMMale)
                gender2 = 1;

            // The default of 31 also covers a null type.
            activityType = 31;
            if (type == ActivityType.GMRunning) {
                activityType = 31;
            } else if (type == ActivityType.GMRunningIndoor) {
                activityType = 32;
            } else if (type == ActivityType.GMCycling) {
                activityType = 21;
            } else if (type == ActivityType.GMCyclingIndoor) {
                activityType = 22;
            }

            // A vo2max below 10 is passed on as -1.0.
            if(vo2max < 10.0)
                vo2max = -1.0;

            jniInitUser(age, gender2, weight, height, resthr, activityType, fat, vdot, q, kltvo2max, stress, vo2max);

            // With manual set, the model is first initialised with the decoded values. jniANow,
            // jniBNow and jniAnaerobicFromElapsedSeconds, each given maxhr, are then read and
            // replace vdot, q and stress in a second jniInitUser call.
            if (manual) {
                double vdotnow = jniANow((long) maxhr);
                double qnow = jniBNow((long) maxhr);
                double stressnow = jniAnaerobicFromElapsedSeconds((long) maxhr);

                jniInitUser(age, gender2, weight, height, resthr, activityType, fat, vdotnow, qnow, kltvo2max, stressnow, vo2max);
            }
        }

        return 0;
    }

    // JNI native methods
    static {
        // The native library loads when the class is initialised, before any native method can
        // run.
        System.loadLibrary("Main_jni");
    }

    native void jniInitUser(int age, int gender2, int weight, int height, int resthr, int activityType, int fat, double vdot, double q, int kltvo2max, double stress, double vo2max);
    native double jniANow(long maxhr);
    native double jniBNow(long maxhr);
    native double jniAnaerobicFromElapsedSeconds(long elapedsec);
    native void jniCheckSuccess();
    native void jniCheckFail();
    native String jniCloudUrl(int platform);
    native String jniPlatformKey(int platform);
    native String jniJsonKey(int mask);
    native String jniDeviceKey();
    native String jniClientId();
    native String jniPrivateKey();
    native String jniPublicKey();
}
