/*
 * Holds typed stream settings in a HashMap<String, Object>, with public string keys naming each
 * option. Setters box values into the map; getters cast them back, and the overloads that take a
 * default catch the NullPointerException of a missing key and the ClassCastException of a value
 * stored under another type. The no-argument constructor presets the video delay to 300, and the
 * copy constructor starts from another instance's entries.
 */
package com.melraro.media;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class StreamParam2 {

    public StreamParam2(){
        mMap = new HashMap<>();
        // Stored as an Integer, so reading it with getLong throws and getLong with a default
        // returns that default.
        mMap.put(KEY_INT_VIDEO_DELAY_US,300);
    }

    public StreamParam2(StreamParam2 other) {
        // Copies the entries into a new map; stored objects such as Parcelables are shared, not
        // cloned.
        mMap = new HashMap<>(other.mMap);
    }


    private final Map<String, Object> mMap;

    //设置回放流
    public static final String KEY_BOOLEAN_REPLAY = "key-is-replay";
    //音频播放开关
    public static final String KEY_INT_AUDIO_ENABLE = "audio-enable";
    //流ID
    public static final String KEY_INT_STREAM_ID = "stream-id";
    //流类型,拉流用
    public static final String KEY_INT_STREAM_TYPE = "stream-type";

    public static final String KEY_INT_AUDIO_STREAM_TYPE = "audio_stream_type";
    //视频流播放延迟，单位微妙,
    public static final String KEY_INT_VIDEO_DELAY_US = "video-delay";
    //固定视频时间
    public static final String KEY_INT_VIDEO_FIXED_TIME_US = "video-fixed-time";
    //是否忽略Energy
    public static final String KEY_BOOLEAN_IGNORE_ENERGY = "ignore_energy";
    //私有密码
    public static final String KEY_STR_PRIVATE_PASSWORD = "private-password";
    public static final String KEY_STR_FIXED_ADDRESS = "fixed-address";
    public static final String KEY_INT_FIXED_PORT = "fixed-port";
    public static final String KEY_STR_FIXED_TOKEN = "fixed-token";
    public static final String KEY_BOOLEAN_PULL_MODE = "start-stream-pull-mode";
    //后端结果接收器
    public static final String KEY_PARCEL_RESULT_RECEIVER = "result-receiver";

    public static final String KEY_PARCEL_APM = "key-parcel-apm";

    public static final String KEY_LONG_DTC_TIMEOUT_MILLIS = "dtc-connect-timeout";
    //禁用硬解
    public static final String KEY_BOOLEAN_FORBID_HW_ON_VIDEO = "forbid-hw-on-video";
    //解码器名称
    public static final String KEY_STR_CODEC_NAME = "key-codec-name";
    /**
     * 停止播放时是否推送空白缓冲
     */
    public static final String KEY_BOOLEAN_PUSH_BLANK_BUFFERS_ON_STOP = "push-blank-buffers-on-stop";
    public static final String KEY_INT_SCALL_MODE = "scall-mode";

    /**
     * 是否异步释放解码器
     */
    public static final String KEY_BOOLEAN_ASYNC_RELEASE_CODEC = "async-release-codec";


    public final void setBoolean(String key, boolean value){
        mMap.put(key, value);
    }

    public final void setInteger(String key, int value){
        mMap.put(key, value);
    }

    public final void setLong(String key, long value){
        mMap.put(key, value);
    }

    public final void setFloat(String key, float value){
        mMap.put(key, value);
    }


    /**
     * Needed to tell an absent key from one whose value equals a getter's default.
     */
    public final boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public final int getInteger(String key){
        // A missing key unboxes null and throws NullPointerException; a value set with setLong
        // throws ClassCastException, since an Integer cast is required.
        return (int)(mMap.get(key));
    }


    public void setString(String key, String value){
        mMap.put(key, value);
    }
    public String getString(String key){
        Object value = mMap.get(key);
        // Any stored type is turned to text, so a value set by setInteger(KEY_INT_STREAM_ID, 7)
        // reads back as "7".
        return value != null ? String.valueOf(value) : null;
    }

    public void setParcelable(String key, Parcelable value){
        mMap.put(key, value);
    }

    public Parcelable getParcelable(String key){
        final Object value = mMap.get(key);
        // A non-Parcelable value throws ClassCastException here, which is not caught.
        return value != null ? (Parcelable) value : null;
    }

    /**
     * Example: after setLong("k", 5L), getInteger("k", 0) returns 0 instead of throwing.
     */
    public final int getInteger(String key, int defaultValue){
        try {
            return getInteger(key);
        }catch (NullPointerException | ClassCastException e){
            return defaultValue;
        }
    }

    public final boolean getBoolean(String key, boolean defaultValue){
        boolean value;
        try{
            // Missing key or a non-Boolean value falls back to the default.
            value = (boolean)mMap.get(key);
        }catch (NullPointerException | ClassCastException e){
            value = defaultValue;
        }
        return value;
    }

    public final long getLong(String key){
        // Only values stored by setLong pass this cast; an Integer from setInteger throws
        // ClassCastException.
        return (long)(mMap.get(key));
    }
    public final long getLong(String key, long defaultValue){
        try {
            return getLong(key);
        }catch (NullPointerException | ClassCastException e){
            return defaultValue;
        }
    }

    public final float getFloat(String key){
        // Has no default-taking form, so a missing key or a value from another setter throws to
        // the caller.
        return (float)(mMap.get(key));
    }

}
