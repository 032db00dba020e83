/*
 * Holds one app-wide TextToSpeech engine in a static field. initTts creates it once and, after a
 * successful init, sets normal speech rate and a listener that stops the engine when an utterance
 * ends. speak replaces whatever is playing with new text. releaseTts frees the engine so a later
 * initTts can build a new one.
 */
package app.util2;

import android.content.Context;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.util.LogUtil;

public abstract class SpeechHelper {

    private static final String TAG = "SpeechHelper";
    public static TextToSpeech tts;

    public static void initTts(Context context) {
        LogUtil.enableTag(TAG);
        // Only logs the hands_free_mode secure setting (default 0); it does not affect setup.
        LogUtil.logInfo(TAG, "" + "messageRead = " + Settings.Secure.getInt(context
                .getContentResolver(), "hands_free_mode", 0));

        // Calling again while an engine exists does nothing, even with another Context.
        if (tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    LogUtil.logInfo(TAG, "TextToSpeech onInit status = " + status);
                    if (TextToSpeech.SUCCESS == status) {
                        // The init result arrives through a callback, so the static field is
                        // checked again before use.
                        if (tts != null) {
                            tts.setSpeechRate(1.0f);
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    // Stops the engine when an utterance finishes; onError does
                                    // the same on failure.
                                    tts.stop();
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    tts.stop();
                                }
                            });
                        } else {
                            LogUtil.logInfo(TAG, "Can't create TextToSpeech object");
                        }
                    }
                }
            });
        }
    }

    public static void speak(String text) {
        // Text is dropped, with only a log line, when no engine exists.
        if (tts != null) {
            tts.stop();
        } else {
            LogUtil.logInfo(TAG, "null == mTts");
            return;
        }

        // QUEUE_FLUSH discards queued utterances as well, so only the latest text plays.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    public static void releaseTts() {
        if (tts != null) {
            try {
                tts.stop();
                // The field is cleared only after shutdown returns. If stop or shutdown throws, it
                // still holds the old engine.
                tts.shutdown();
                tts = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
