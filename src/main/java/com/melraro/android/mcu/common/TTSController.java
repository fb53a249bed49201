package com.melraro.android.mcu.common;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks event texts one after another through Android's TextToSpeech. Texts pushed before the
 * engine is ready wait for it. Callers may push from any thread.
 */
public class TTSController implements TextToSpeech.OnInitListener {
    private final TextToSpeech mTts;
    private final List<String> mPending = new ArrayList<>();
    private boolean mReady;

    public TTSController(Context context) {
        mTts = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public synchronized void onInit(int status) {
        mReady = status == TextToSpeech.SUCCESS;
        if (mReady) {
            for (String text : mPending) {
                speak(text);
            }
            mPending.clear();
        }
    }

    public synchronized void pushTextToSpeechList(String text) {
        if (mReady) {
            speak(text);
        } else {
            mPending.add(text);
        }
    }

    private void speak(String text) {
        mTts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
    }
}
