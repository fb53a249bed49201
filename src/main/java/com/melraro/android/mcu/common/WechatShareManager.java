/*
 * Holds one WeChat API handle, registered under APP_ID when the first instance is made, and sends
 * local pictures through it. A caller gets the instance and wraps an image path with
 * getShareContentPicture. It then passes that to shareByWebchat, which builds an image message
 * request and hands it to the SDK.
 */
package com.melraro.android.mcu.common;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Single shared instance, like QQShareManager: shares a local picture to WeChat through the
 * WeChat open SDK.
 */
public class WechatShareManager {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Made on the first getInstance call; later calls ignore the context they pass.
     */
    private static WechatShareManager mInstance;
    private final IWXAPI mWXApi;

    /**
     * A local picture to share.
     */
    public static class ShareContentPicture {
        final String imagePath;

        ShareContentPicture(String imagePath) {
            this.imagePath = imagePath;
        }
    }

    private WechatShareManager(Context context) {
        // The application context is kept, so the shared instance does not hold on to an activity.
        mWXApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
        mWXApi.registerApp(APP_ID);
    }

    public static WechatShareManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WechatShareManager(context);
        }
        return mInstance;
    }

    public ShareContentPicture getShareContentPicture(String imagePath) {
        return new ShareContentPicture(imagePath);
    }

    /**
     * scene 0 sends to a chat, any other value to the moments timeline.
     */
    public void shareByWebchat(ShareContentPicture content, int scene) {
        WXImageObject image = new WXImageObject();
        image.setImagePath(content.imagePath);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A transaction string that differs per send, built from the current time in ms.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = new WXMediaMessage(image);
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        mWXApi.sendReq(req);
    }
}
