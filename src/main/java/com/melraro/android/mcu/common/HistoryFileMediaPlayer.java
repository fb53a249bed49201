/*
 * Plays a recorded file like its VodFileMediaPlayer parent. When the parent asks for connection
 * parameters on a channel that is not a platform channel, it fills the stream's IP and port from
 * the app's default server settings.
 */
package com.melraro.android.mcu.common;

import android.content.Context;

import com.melraro.android.mcu.MCUApp;
import com.melraro.media.Channel;
import com.melraro.media.StreamParam2;
import com.melraro.media.VodFileMediaPlayer;
import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.StreamInfo;
import com.melraro.media.bean.VodFileInfo;

public class HistoryFileMediaPlayer extends VodFileMediaPlayer {
    private Context context;

    public HistoryFileMediaPlayer(Context context, Channel channel, ResInfo resInfo,
                                  VodFileInfo vodFileInfo, StreamParam2 streamParam) {
        super(context, channel, resInfo, vodFileInfo, streamParam);
        this.context = context;
    }

    @Override
    protected void onDTCCreateParam(StreamInfo info) {
        // For platform channels, info is left unchanged here.
        if (!mChannel.isPlatform()) {
            MCUApp.ServerParam param = MCUApp.getDefaultServer(context);
            info.mIP = param.mAddress;
            info.mPort = param.mPort;
        }
    }
}
