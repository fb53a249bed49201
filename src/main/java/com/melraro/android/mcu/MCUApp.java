/*
 * Application class that, at process start, brings up logging, the native media and channel
 * libraries, an event bus and a local-broadcast path for device events. It also holds static state
 * shared across the app, such as the channel sMc and the node tree root sRoot. Incoming events are
 * parsed into TSEvent and either handed to EventHandlerService or re-broadcast locally under their
 * own ID. Static helpers fetch and cache device thumbnails over the channel, decode images off the
 * main thread, and sort and search the node tree. Others pick list icons, and store server
 * settings as JSON in default preferences with a reversible password encoding.
 */
package com.melraro.android.mcu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.melraro.android.library.xtimber.XLogTree;
import com.melraro.android.mcu.bus.MyBus;
import com.melraro.android.mcu.common.EventFilter;
import com.melraro.android.mcu.common.EventHandlerService;
import com.melraro.android.mcu.common.FaceEventHelper;
import com.melraro.android.mcu.common.TTSController;
import com.melraro.android.mcu.common.TranslateFilter;
import com.melraro.android.mcu.data.PUCamera;
import com.melraro.android.mcu.utils.HttpUtils;
import com.melraro.channel.MC;
import com.melraro.channel.MPU;
import com.melraro.client.DomainNode;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PUGroup;
import com.melraro.client.PeerUnit;
import com.melraro.client.PeerUnitRes;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;
import com.melraro.client.TSXMLHelper;
import com.melraro.log.Log;
import com.melraro.media.util.Library;
import com.melraro.va.Mp4Recorder;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import timber.log.Timber;

public class MCUApp extends MultiDexApplication {
    static {
        // prefix used for the xlog file names
        XLogTree.XLOG_NAME_PREFIX = "2.1.210525.94a1834";
    }

    public final static String VPN = "vpn";

    public final static String CMCC2 = "cmcc2";

    public final static String CONFIG_ASSISTANT = "configassistant";

    public final static String FLAVOR_NEUTRAL = "neutral";
    public static final String RECORD = "RECORD";

    public static boolean isMelraro() {
        return true;
    }

    public static final String PREVIEW_PICTURE_PATH = "PREVIEW_PICTURE_PATH";

    /**
     * Requests a thumbnail for deviceId over sMc, writes the decoded bytes to an app-private file
     * named after the device and records its URI in the PREVIEW_PICTURE_PATH preferences. It
     * returns null whenever any step fails, because those exceptions are caught and printed rather
     * than passed on.
     */
    public static Uri getPreviewPicture(Context context, String deviceId,
                                        String preview_pic_size) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        File file = null;
        try {
            // The static channel is read once into a local, so the request and reply use the same
            // channel even if sMc is reassigned meanwhile. The "broken channel" exception thrown
            // below is caught by the outer IOException handler, so a null channel ends in a null
            // return.
            MC mc = sMc;
            if (mc == null)
                throw new IOException("broken channel");

            String preName = deviceId;

            Element req = MCHelper.generateCommonCTLRoot(mc,
                    "C_IV_GetThumbnail", new MCHelper.ResInfo(deviceId,
                            "IV", 0), 0);

            // The Size attribute is only added when a size string is given; otherwise the request
            // carries no size.
            if (preview_pic_size != null) {
                TSXMLHelper.addAttrs(req, "Size", preview_pic_size);
            }

            // The request goes in a one-element array; after the call the code reads the Data
            // attribute from res[0].
            Element[] res = new Element[]{req};

            int ret = MCHelper.requestCommonResp(res, (byte) -55,
                    preName, null, mc);

            // Only a return of 0 is treated as success; any other value leaves file null and the
            // method returns null.
            if (ret == 0) {
                try {
                    byte[] data = Base64.decode(res[0].getAttribute("Data"),
                            Base64.DEFAULT);
                    // The file name is the deviceId, so each device keeps one cached picture, and
                    // MODE_PRIVATE replaces the previous one on the next fetch. A bad Base64
                    // payload or a write error is caught just below and also leads to null.
                    FileOutputStream fos = context.openFileOutput(
                            preName, Context.MODE_PRIVATE);

                    fos.write(data);
                    fos.close();

                    file = (new File(context.getFileStreamPath(preName)
                            .getPath()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file == null) {
            return null;
        }

        // The URI is stored under the deviceId key; apply() saves in the background, so the value
        // may not be on disk yet when this returns.
        Uri uri = Uri.fromFile(file);
        SharedPreferences sp = context.getSharedPreferences(
                PREVIEW_PICTURE_PATH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(deviceId, uri.toString());
        editor.apply();

        return uri;
    }

    /**
     * Decodes a Base64 string into a Bitmap, returning null when the Base64 is invalid or
     * BitmapFactory cannot decode the bytes.
     */
    static public Bitmap stringToBitmap(String string) {
        // 将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] byteArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                    byteArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Starts an AsyncTask that loads a thumbnail of the file at path in the background and sets it
     * on image. The task is returned so the caller can cancel it, which the bounds pass checks via
     * isCancelled().
     */
    public static AsyncTask showThumbnail(final ImageView image, String path,
                                          final int PictureSpaceHeight) {

        return new AsyncTask<Object, Integer, Bitmap>() {
            ImageView mImageView;
            String mPath;

            @Override
            protected Bitmap doInBackground(Object... params) {
                // The parameters arrive in the order given to execute(image, path) below.
                mImageView = (ImageView) params[0];
                mPath = (String) params[1];

                // The extension check is case-sensitive, so a ".MP4" file goes down the image
                // branch.
                if (mPath.endsWith(".mp4")) {
                    return ThumbnailUtils.createVideoThumbnail(mPath,
                            MediaStore.Video.Thumbnails.MICRO_KIND);
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();

                    opts.inSampleSize = 1; // 缩放
                    // The first pass only reads the image size without allocating pixels. outWidth
                    // is preset to -1 so a file BitmapFactory cannot read keeps -1 and is caught
                    // by the check below.
                    opts.inJustDecodeBounds = true;
                    opts.outWidth = -1;
                    BitmapFactory.decodeFile(mPath, opts);
                    if (isCancelled() || opts.mCancel || opts.outWidth == -1
                            || opts.outHeight == -1)
                        return null;

                    // Example: an image 1080 pixels high with PictureSpaceHeight 270 gives
                    // inSampleSize 4, decoding at a quarter of each dimension. An image shorter
                    // than the target gives 0, which BitmapFactory treats like 1.
                    opts.inSampleSize = opts.outHeight / PictureSpaceHeight;
                    opts.inJustDecodeBounds = false;
                    opts.inDither = false;
                    // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving the
                    // thumbnail's memory.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;

                    return BitmapFactory.decodeFile(mPath, opts);
                }

            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    mImageView.setImageBitmap(bitmap);
                } else {
                    mImageView.setImageResource(R.color.contents_text);
                }

            }
        }.execute(image, path);
    }

    public final static String EXTRA_EVENT = "extra-event";
    /**
     * Preference keys starting with this prefix each hold one ServerParam as JSON;
     * getDefaultServer scans for them.
     */
    public static final String SERVER_PREFIX = "com.tsinlink.android.mcu.MCUApp.SERVER_";
    public static final String FILE_AUTHORITIES = "com.melraro.android.mcu.fileprovider";

    public static final String SNAPSHOT = "SNAPSHOT";
    public static final String THUMB_SNAPSHOT = "THUMB_SNAPSHOT";
    public static final String PREVIEW = "Preview";

    public TTSController tts;

    public static String sFixAddress;
    public static int sFixPort;

    public static String sEPID;

    /**
     * Server connection settings that travel both as JSON, for storage in preferences, and as a
     * Parcelable between components.
     */
    public static class ServerParam implements Parcelable {
        public String mAddress = "";
        public int mPort;
        public String mEpid = "";
        public boolean mFixAddr;
        public String mName;
        public String mUser = "";
        public String mEncryptedPwd = "";
        public boolean mDefault = false;
        public String mKey;

        public String mVpnAddress = "";
        public int mVpnPort;
        public String mVpnUser = "";
        public String mVpnPasswd = "";

        /**
         * One Gson instance is shared by all ServerParams. Gson maps field names to JSON keys, so
         * renaming a field stops older stored entries from filling it.
         */
        static Gson sGson = new GsonBuilder().create();

        public String toJson() {
            return sGson.toJson(this);
        }

        public static ServerParam fromJson(String json) {
            return sGson.fromJson(json, ServerParam.class);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here must match readFromParcel exactly, as Parcel values are read back
         * by position, not by name.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mAddress);
            dest.writeInt(mPort);
            dest.writeString(mEpid);
            // Booleans are written as a byte of 1 or 0, and read back as true only when the byte
            // equals 1.
            dest.writeByte((byte) (mFixAddr ? 1 : 0));
            dest.writeString(mName);
            dest.writeString(mUser);
            dest.writeString(mEncryptedPwd);
            dest.writeByte((byte) (mDefault ? 1 : 0));
            dest.writeString(mKey);
            dest.writeString(mVpnAddress);
            dest.writeInt(mVpnPort);
            dest.writeString(mVpnUser);
            dest.writeString(mVpnPasswd);
        }

        /**
         * Mirrors writeToParcel field for field; adding a field means adding it at the same
         * position in both methods.
         */
        public void readFromParcel(Parcel source) {
            mAddress = source.readString();
            mPort = source.readInt();
            mEpid = source.readString();
            mFixAddr = source.readByte() == 1;
            mName = source.readString();
            mUser = source.readString();
            mEncryptedPwd = source.readString();

            mDefault = source.readByte() == 1;
            mKey = source.readString();
            mVpnAddress = source.readString();
            mVpnPort = source.readInt();
            mVpnUser = source.readString();
            mVpnPasswd = source.readString();
        }

        /**
         * Builds a new ServerParam from a Parcel by delegating to readFromParcel, as Android
         * requires for Parcelable types.
         */
        public static final Creator<ServerParam> CREATOR = new Creator<ServerParam>() {
            @Override
            public ServerParam createFromParcel(Parcel in) {
                ServerParam sp = new ServerParam();
                sp.readFromParcel(in);
                return sp;
            }

            @Override
            public ServerParam[] newArray(int size) {
                return new ServerParam[size];
            }
        };
    }

    public static final String FACE_REG_URL = "FACE_REG_URL";
    public static final String FLAVOR_AHSYJJ = "yjj";
    public static final String FLAVOR_FJGS = "fjgs";
    public static final String FLAVOR_BJYYT = "bjyyt";
    public static final String FLAVOR_WXAT = "wxat";
    public static final String FLAVOR_MY = "maoyan";

    public static final String FLAVOR_SMCG = "smcg";

    /**
     * Root of the node tree; findByPUID searches from here when it is given a null root.
     */
    public static TSNode sRoot;
    /**
     * Channel used by getPreviewPicture; while it is null, preview requests return null.
     */
    public static MC sMc;

    public static HashMap<String, TSNode> sPUGroups = new HashMap<String, TSNode>();
    /**
     * Otto bus created in onCreate with ThreadEnforcer.ANY, so events may be posted and received
     * from any thread, not only the main one.
     */
    public Bus bus;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new XLogTree(this, false));
        Timber.e( "MCUApp Timber.plant");

        bus = new MyBus(ThreadEnforcer.ANY);

        // Errors that RxJava cannot deliver to a subscriber are logged through Timber here instead
        // of reaching RxJava's default handler.
        RxJavaPlugins.setErrorHandler(e -> {
            Timber.e(e);
        });

        Log.DEBUG = false;
        MPU.startUp();
        // The native TSMedia library is loaded before the Library instance is created and started
        // on the next lines.
        System.loadLibrary("TSMedia");
        mLibrary = new Library(false);
        mLibrary.startup();
        MCHelper.startUp();

        tts = new TTSController(this);

        EventFilter.init(this);
        TranslateFilter.init(this);
        HttpUtils.init(this);
        try {
            // The log file sits under sRootPath on external storage; the parent folders and the
            // file are created if missing. Any IOException here leaves Log.P unchanged.
            File file = new File(sRootPath + "/log.log");
            file.getParentFile().mkdirs();
            file.createNewFile();

            Log.P = new Log.LogPrinter("MCU") {

                // The PrintStream is opened once when the printer is built and stays open for the
                // life of the process; every log line after that is written through it.
                PrintStream ps = new PrintStream(file);

                @Override
                public void println(String text) {
                    ps.println(text);
                }

                @Override
                public void println(Throwable e) {
                    e.printStackTrace(ps);
                }
            };

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Events come in as local broadcasts with this action; the receiver below passes each one
        // to handleEvent and catches anything it throws, so a malformed event cannot crash the
        // receiver.
        final IntentFilter filter = new IntentFilter("action_receive_event");

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_receive_event")) {
                    try {
                        handleEvent(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, filter);

        faceEventHelper = new FaceEventHelper(this);

    }

    /**
     * Parses the event body from the intent and routes it by ID. Motion and intelligent-video
     * events go to EventHandlerService, a fixed list of IDs is re-broadcast locally, and any other
     * ID is dropped.
     */
    private void handleEvent(Intent intent) {

        String body = intent.getStringExtra("extra_event_body");

        TSEvent event = TSEvent.from(body);

        android.util.Log.d(TAG, body);
        Intent localIntent = null;

        if (event.mID.equals("E_IV_MotionDetected")) {

            // Motion events are handed on only when the boolean preference under
            // key_forbid_move_detect is true; otherwise they are ignored.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_forbid_move_detect), false)) {
                EventHandlerService.handlePUEvent(getApplicationContext(), event);
            }
        } else if (event.mID.substring(0, 5).equals("E_IVS")) {

            // Any ID whose first five characters are "E_IVS" lands here and is handed on only when
            // the key_forbid_face_event preference is true.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_forbid_face_event), false)) {
                EventHandlerService.handlePUEvent(getApplicationContext(), event);
            }
        } else if (event.mID.equals("E_LAS_SendMessage")) {

            // For each of these IDs the local broadcast action is the event ID itself, so
            // listeners register for that exact string.
            localIntent = new Intent("E_LAS_SendMessage");
        } else if (event.mID.equals("E_LAS_SendAlert")) {
            localIntent = new Intent("E_LAS_SendAlert");
        } else if (event.mID.equals("E_LAS_ViewThroughMainWindow")) {
            localIntent = new Intent("E_LAS_ViewThroughMainWindow");
        } else if (event.mID.equals("E_LAS_PositionInMap")) {
            localIntent = new Intent("E_LAS_PositionInMap");
        } else if (event.mID.equals("E_ST_BTStatusChanged")) {
            localIntent = new Intent("E_ST_BTStatusChanged");
        } else if (event.mID.equals("E_PU_Online")) {
            localIntent = new Intent("E_PU_Online");
        } else if (event.mID.equals("E_PU_Offline")) {
            localIntent = new Intent("E_PU_Offline");
        } else if (event.mID.equals("E_IV_SignalLost")) {
            localIntent = new Intent("E_IV_SignalLost");
        } else if (event.mID.equals("E_IV_SignalResumed")) {
            localIntent = new Intent("E_IV_SignalResumed");
        } else if (event.mID.equals("E_SG_DiskError")) {
            localIntent = new Intent("E_SG_DiskError");
        }

        // The parsed event is attached under EXTRA_EVENT so listeners get the full TSEvent, not
        // just the action.
        if (localIntent != null) {
            localIntent.putExtra(EXTRA_EVENT, event);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    private static final String TAG = "getDrawable";
    /**
     * Orders tree nodes as PUGroups first, then other nodes, then DomainNodes last; within each
     * kind the checks below decide.
     */
    public static Comparator<TSNode> sComparator = new Comparator<TSNode>() {
        @Override
        public int compare(TSNode t1, TSNode t2) {
            if (t1 instanceof DomainNode && t2 instanceof DomainNode) {
                return strCompare(t1.getName(), t2.getName());
            }

            // DomainNodes sort after every other kind of node.
            if (t1 instanceof DomainNode) {
                return 1;
            }

            if (t2 instanceof DomainNode) {
                return -1;
            }

            // Groups are ordered by their index; for example, indexes 2 and 5 give -3, so the
            // group with index 2 comes first.
            if (t1 instanceof PUGroup && t2 instanceof PUGroup) {
                return ((PUGroup)t1).getIndex() - ((PUGroup)t2).getIndex();
            }

            if (t1 instanceof PUGroup) {
                return -1;
            }

            if (t2 instanceof PUGroup) {
                return 1;
            }

            // PeerUnits only take this branch when their resource types are equal; online units
            // come before offline ones, then names decide.
            if (t1 instanceof PeerUnit && t2 instanceof PeerUnit && ((PeerUnit) t1).getResType().equals(((PeerUnit) t2).getResType())) {
                if (((PeerUnit) t1).isOnline() == ((PeerUnit) t2).isOnline()) {
                    // String.compareTo is case-sensitive and ignores locale, unlike strCompare
                    // used elsewhere, so "Zeta" sorts before "alpha" here.
                    return t1.getName().compareTo(t2.getName());
                } else {
                    return ((PeerUnit) t1).isOnline() ? -1 : 1;
                }
            }

            // Resources are ordered by their id string, not by name.
            if (t1 instanceof PeerUnitRes && t2 instanceof PeerUnitRes) {
                return t1.id().compareTo(t2.id());
            }

            return strCompare(t1.getName(), t2.getName());
        }

        // Returns true when the first character of str is a CJK ideograph or falls in one of the
        // listed punctuation or full-width blocks; a null or empty string returns false.
        private boolean isNotLetter(String str) {
            if ((str == null) || (str.length() == 0))
                return false;
            char char0 = str.charAt(0);
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(char0);
            if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                    || (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                    || (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                    || (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
                    || (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                    || (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)) {
                return true;
            }

            return false;
        }

        // Names starting with a character that isNotLetter flags sort after all others; for
        // example, a name starting with "a" against one starting with a CJK ideograph returns -1.
        // Two names of the same class are compared lowercased with a Chinese-locale Collator.
        private int strCompare(String lhs, String rhs) {
            boolean str_1_is_chinese= isNotLetter(lhs);
            boolean str_2_is_chinese = isNotLetter(rhs);

            if (str_1_is_chinese == str_2_is_chinese) {
                return Collator.getInstance(Locale.CHINA).compare(lhs.toLowerCase(), rhs.toLowerCase());
            } else {
                return str_1_is_chinese ? 1 : -1;
            }
        }
    };
    /**
     * Orders cameras by resource index and falls back to the same name rules as sComparator when
     * either node is not an InputVideo.
     */
    public static final Comparator<TSNode> sCameraIdxComparator = new Comparator<TSNode>() {

        @Override
        public int compare(TSNode t0, TSNode t1) {
            // Example: cameras with indexes 0 and 3 give -1, so camera 0 comes first; equal
            // indexes give 0.
            if (t0 instanceof InputVideo && t1 instanceof InputVideo) {
                InputVideo iv0 = (InputVideo) t0;
                InputVideo iv1 = (InputVideo) t1;

                if (iv0.getResIdx() < iv1.getResIdx()) {
                    return -1;
                } else if (iv0.getResIdx() > iv1.getResIdx()) {
                    return 1;
                } else {
                    return 0;
                }
            }
            return strCompare(t0.getName(), t1.getName());
        }

        private boolean isNotLetter(String str) {
            if ((str == null) || (str.length() == 0))
                return false;
            char char0 = str.charAt(0);
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(char0);
            if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                    || (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                    || (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                    || (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
                    || (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                    || (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)) {
                return true;
            }

            return false;
        }

        private int strCompare(String lhs, String rhs) {
            boolean str_1_is_chinese= isNotLetter(lhs);
            boolean str_2_is_chinese = isNotLetter(rhs);

            if (str_1_is_chinese == str_2_is_chinese) {
                return Collator.getInstance(Locale.CHINA).compare(lhs.toLowerCase(), rhs.toLowerCase());
            } else {
                return str_1_is_chinese ? 1 : -1;
            }
        }
    };

    /**
     * Releases the MP4 recorder and the channel library started in onCreate.
     */
    @Override
    public void onTerminate() {
        Mp4Recorder.cleanup();
        MPU.cleanUp();
        super.onTerminate();
    }

    /**
     * Computed once when the class loads; onCreate places log.log under this folder.
     */
    public static final String sRootPath = Environment
            .getExternalStorageDirectory().getPath()
            + "/MCU";
    public static SQLiteDatabase sDB;


    /**
     * Picks the list icon for a database row. A COL_CAMERA_IDX above -1 marks a camera, whose
     * "desc" column selects the icon and whose COL_ONLINE value of 1 picks the online variant; any
     * other row gets the group icon.
     */
    public static int getDrawable(Cursor cursor) {
        boolean on_line = cursor.getInt(cursor.getColumnIndex(PUCamera.COL_ONLINE)) == 1;
        boolean camera = cursor.getInt(cursor.getColumnIndex(PUCamera.COL_CAMERA_IDX)) > -1;

        if (camera) {
            String camera_type = cursor.getString(cursor.getColumnIndex("desc"));
            if ("CAMERA_FIX".equals(camera_type)) {
                return on_line ? R.drawable.linear_qiangji : R.drawable.linear_qiangji_dis;
            } else
                if ("CAMERA_PTZ".equals(camera_type)) {
                return on_line ? R.drawable.linear_yunqiang : R.drawable.linear_yunqiang_dis;
            } else
                if ("CAMERA_DOME".equals(camera_type)) {
                return on_line ? R.drawable.linear_qiuji : R.drawable.linear_qiuji_dis;
            } else
                if ("CAMERA_FIX_DOME".equals(camera_type)) {
                return on_line ? R.drawable.linear_banqiu : R.drawable.linear_banqiu_dis;
            } else if ("CAMERA_FIX_DOME".equals(camera_type)) {
                return on_line ? R.drawable.linear_banqiu : R.drawable.linear_banqiu_dis;
            }

            // A camera whose desc matches none of the known types falls back to the generic camera
            // icon.
            return on_line ? R.drawable.linear_camera_line : R.drawable.linear_camera_off_line;

        }

        return R.drawable.linear_group;
    }

    /**
     * Picks the list icon for a tree node by its class. InputVideo is checked before PeerUnit, and
     * an unknown class returns 0, which is not a drawable resource.
     */
    public static int getDrawable(TSNode item) {
        if (item instanceof InputVideo) {
            return ((InputVideo) item).isOnline() ? R.drawable.linear_camera_line : R.drawable.linear_camera_off_line;
        } else if (item instanceof PeerUnit) {
            PeerUnit pu = (PeerUnit) item;
            // Units for which isENC() is true get the LAN device icon; all other units get the
            // WLAN icon.
            if (pu.isENC()) {
                return pu.isOnline() ? R.drawable.linear_lan_device : R.drawable.linear_lan_device_off;
            } else {
                return pu.isOnline() ? R.drawable.linear_wlan_device : R.drawable.linear_wlan_device_off;
            }
        } else if (item instanceof PUGroup) {
            return R.drawable.linear_group;
        } else if (item instanceof DomainNode) {
            return R.drawable.linear_group;
        }

        return 0;
    }

    /**
     * Finds a PeerUnit in the tree, starting from root or from sRoot when root is null, and
     * returns null if nothing matches.
     */
    public static PeerUnit findByPUID(TSNode root, String id) {
        if (root == null) {
            root = MCUApp.sRoot;
        }

        if (root == null) {
            return null;
        }

        if (root instanceof PeerUnit) {
            PeerUnit pu = (PeerUnit) root;
            // The root itself matches when its PUID ends with id, so a shorter id can match a
            // longer PUID by suffix.
            if (pu.getPuid().endsWith(id)) {
                return pu;
            }
        }

        // Next the node's own findById lookup is tried, and its result is cast to PeerUnit.
        TSNode ret = root.findById(id);
        if (ret != null) {
            return (PeerUnit) ret;
        }

        // Only DomainNode children are searched recursively, so units nested under other node
        // kinds are reached only through findById. The loop holds root's monitor while iterating
        // its children.
        synchronized (root) {
            for (Map.Entry<String, TSNode> entry : root.getChildrenSet()) {
                TSNode item = entry.getValue();

                if (item instanceof DomainNode) {
                    TSNode node = findByPUID(item, id);
                    if (node != null) {
                        return (PeerUnit) node;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first server setting marked default, with mKey set to its preference key, or
     * null if none is marked.
     */
    public static final ServerParam getDefaultServer(Context context) {
        ServerParam param = null;

        Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(
                context).getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Preference values are turned into strings and parsed as ServerParam JSON; keys
            // without the prefix are skipped.
            if (entry.getKey().startsWith(SERVER_PREFIX)) {
                param = ServerParam.fromJson(entry.getValue().toString());
                param.mKey = entry.getKey();
                // When more than one entry is marked default, the one returned depends on the
                // map's iteration order.
                if (param.mDefault)
                    break;

                param = null;
            }
        }

        return param;
    }

    /**
     * Encodes a password as hex: each byte is bit-inverted and the byte order is reversed.
     * Example: "AB" is 0x41 0x42, inverted to 0xBE 0xBD, reversed and formatted as "BDBE". A null
     * password gives "".
     */
    public static String pwdEncode(String password) {
        if (password == null) {
            password = "";
        }

        // getBytes() uses the platform default charset, and pwdDecode rebuilds the string with the
        // same default.
        byte[] data = password.getBytes();
        Byte[] code = new Byte[data.length];
        for (int i = 0; i < data.length; i++) {
            code[data.length-1 - i] = (byte) (~data[i]);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // One "%02X" per byte, so each boxed Byte prints as exactly two uppercase hex digits,
            // with negative bytes shown as their unsigned value.
            sb.append("%02X");
        }

        return String.format(sb.toString(), (Object[]) code);
    }

    /**
     * Reverses pwdEncode by reading hex pairs, inverting each byte and undoing the reversal.
     * Example: "BDBE" reads 0xBD into the last slot as 0x42 and 0xBE into the first as 0x41,
     * giving "AB".
     */
    public static String pwdDecode(String encoded) {
        if (encoded == null)
            encoded = "";

        // A trailing odd character is ignored, since size is the length divided by two; a pair
        // that is not hex throws NumberFormatException.
        int size = encoded.length() / 2;
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            Byte value = Byte.valueOf((byte) Integer.parseInt(
                    encoded.substring(i * 2, i * 2 + 2), 16));
            data[size-1 - i] = (byte) (~value);
        }

        return new String(data);
    }

    /**
     * Native media library instance created and started in onCreate.
     */
    private Library mLibrary;
    public FaceEventHelper faceEventHelper;
}
