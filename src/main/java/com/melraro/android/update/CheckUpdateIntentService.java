/*
 * Checks a server for a newer version of the app on the service's worker thread and reports the
 * answer through a ResultReceiver and a local broadcast. It also caches the newest version,
 * required version, download URL and update log in default SharedPreferences. The static helpers
 * read that cache to show notifications and dialogs and to download and install the APK. Downloads
 * run either through DownloadManager, started from onStart on the main thread and finished by the
 * receiver registered in onCreate, or through an AsyncTask that writes to external storage. A
 * successful check must fill the cache before helperDoUpdate, helperCheckCached or
 * helperTipAndUpdate find anything to act on.
 */
package com.melraro.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * helper methods.
 */
public class CheckUpdateIntentService extends IntentService {
    /**
     * Intent actions: a check is queued to onHandleIntent, while a download request is handled
     * directly in onStart.
     */
    public static final String ACTION_CHECK_UPDATE = "com.melraro.android.update.ACTION_CHECK_UPDATE";
    public static final String ACTION_START_DOWNLOAD = "com.melraro.android.update.ACTION_START_DOWNLOAD";

    /**
     * Extra keys for service intents and for the local broadcast sent when a newer version is
     * found.
     */
    public static final String EXTRA_APP_ID = "extra_app_id";
    public static final String EXTRA_REQUEST_URL = "extra-request-url";
    public static final String EXTRA_RESULT_RECEIVER = "extra-result-receiver";
    public static final String EXTRA_REQUEST_VERSION = "com.melraro.android.update.extra.REQUEST_VERSION";
    public static final String EXTRA_NEWEST_VERSION = "com.melraro.android.update.extra.NEWEST_VERSION";
    public static final String EXTRA_UPDATE_LOG = "com.melraro.android.update.extra.UPDATE_LOG";
    public static final String EXTRA_DOWNLOAD_URL = "com.melraro.android.update.extra.DOWNLOAD_URL";

    /**
     * Used as the result code for both success and failure; a receiver tells them apart by whether
     * the Bundle is null.
     */
    public static final int RESULT_NEW_VERSION = 4871;
    public static final String RESULT_NEW_VERSION_NAME_VALUE = "new_version_name_value";


    /**
     * Preference keys for the cached check result; EXTRA_UPDATE_LOG is reused as the key for the
     * cached update log.
     */
    public static final String KEY_CACHED_VERSION = "cached_version";
    public static final String KEY_CACHED_REQUEST_VERSION = "cached_request_version";
    public static final String KEY_CACHED_URL = "cached_url";
    /**
     * Sent by the "later" notification action; onStart only removes the update notification.
     */
    private static final String ACTION_CANCEL_NOTIFY = "com.melraro.android.update.ACTION_CANCEL_NOTIFY";

    /**
     * request update app info from remote server
     *
     * @param ctx        : context
     * @param appId      : app id, package name is used when empty
     * @param requestUrl : request url
     * @param receiver   : receive request result
     */
    public static void startCheckUpdate(final Context ctx, final String appId, final String requestUrl, final ResultReceiver receiver) {
        // The ResultReceiver travels as a Parcelable extra, so its results come back to the
        // process that created it.
        Intent intent = new Intent(ctx, CheckUpdateIntentService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_REQUEST_URL, requestUrl);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);

        ctx.startService(intent);
    }

    /**
     * Overloads pass null for what they omit; handleActionCheckUpdate puts in the package name for
     * an empty app id and a main-looper receiver for a null one.
     */
    public static void startCheckUpdate(final Context ctx, final String appId, final ResultReceiver receiver) {
        startCheckUpdate(ctx, appId, null, receiver);
    }

    public static void startCheckUpdate(final Context ctx, final String appId) {
        startCheckUpdate(ctx, appId, null, null);
    }

    public static void startCheckUpdate(final Context ctx) {
        startCheckUpdate(ctx, null);
    }

    public CheckUpdateIntentService() {
        super("CheckUpdateIntentService");
    }

    /**
     * Created in onCreate and unregistered in onDestroy, so DownloadManager broadcasts are only
     * seen while this service instance is alive.
     */
    private BroadcastReceiver mDownloadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(DownloadManager.ACTION_VIEW_DOWNLOADS) || intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // Falls back to -1 when the broadcast carries no id, and the query then
                    // usually finds no row.
                    long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager.Query uerysetById = new DownloadManager.Query();
                    uerysetById.setFilterById(downloadID);
                    Cursor c = dm.query(uerysetById);
                    // Reads only the first row; filtering by a single id gives at most one row.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // From API 11 the manager gives a content URI for the file; older
                                // devices use the local URI column instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    Uri uri = dm.getUriForDownloadedFile(downloadID);
                                    installAPK(CheckUpdateIntentService.this, uri);
                                } else {
                                    String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    installAPK(CheckUpdateIntentService.this, Uri.parse(path));
                                }
                                break;
                            // On failure, opens the system downloads screen so the user can see or
                            // retry the failed entry.
                            case DownloadManager.STATUS_FAILED:
                                Toast.makeText(CheckUpdateIntentService.this, "下载文件失败", Toast.LENGTH_SHORT).show();
                                Intent downloadmanager_view = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                downloadmanager_view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(downloadmanager_view);
                                break;
                            default:
                                break;
                        }
                    }
                    Log.w("Main", intent.getAction() + " received!");
                } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                    Log.w("Main", "ACTION_NOTIFICATION_CLICKED received!");
                }
            }
        };
        // DOWNLOAD_COMPLETE is the action that leads to installation; the other two actions are
        // only logged.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(mDownloadReceiver, filter);
    }

    /**
     * Opens the system package installer for the APK; NEW_TASK is needed because the caller may be
     * a service rather than an activity.
     */
    private static void installAPK(final Context ctx, final Uri filePath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(filePath, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so the receiver does not outlive the service's
        // context.
        unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Runs on the main thread; the two actions handled here never reach super.onStart, so they
        // are not queued for onHandleIntent.
        final String action = intent.getAction();
        if (ACTION_START_DOWNLOAD.equals(action)) {
            final NotificationManager nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes the update notification before starting the download, because helpNotify
            // builds it with auto-cancel off.
            nmgr.cancel(NOTIFY_ID);
            final String downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            final String newestVer = intent.getStringExtra(EXTRA_NEWEST_VERSION);

            // The URL comes from helpNotify or helperforceUpdateApp; a null extra would fail here
            // before any download starts.
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
            // The type is fixed to APK so that the completed file opens in the package installer.
            request.setMimeType("application/vnd.android.package-archive");
            // 下载时或者下载完成时，通知栏是否显示
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                request.setShowRunningNotification(true);
            }
            request.setVisibleInDownloadsUi(true);// 设置是否显示在“我的下载”(/Download)目录下
            request.setTitle(getResources().getString(R.string.app_name));
            // The file name is "<app_name>_<version>.apk"; for example app name "Foo" and version
            // "2.1" give "Foo_2.1.apk".
            String apkName = String.format("%s_%s.apk", getString(R.string.app_name), newestVer);
            File downloadPath = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            // Creates the public Downloads directory first, since
            // setDestinationInExternalPublicDir throws if the directory is missing and cannot be
            // made.
            if (!downloadPath.exists())
                downloadPath.mkdirs();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
            DownloadManager dmgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            long id = -1;
            try {
                // The id stays -1 when enqueue throws, for example when the download manager is
                // disabled, and the finally block uses that to pick the fallback.
                id = dmgr.enqueue(request);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // 下载管理器不可用时交给浏览器下载
                if (id == -1)
                    try {
                        // Fallback: hands the URL to any activity that can view it, usually a
                        // browser, which then downloads the file itself.
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(downloadUrl));
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
                    }
            }
        } else if (ACTION_CANCEL_NOTIFY.equals(action)) {
            // Only removes the notification; nothing is cached or downloaded.
            final NotificationManager nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nmgr.cancel(NOTIFY_ID);
        } else {
            // Any other action, including ACTION_CHECK_UPDATE, goes to IntentService's queue and
            // is handled later on the worker thread.
            super.onStart(intent, startId);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // thread
        if (intent != null) {
            // Runs on the worker thread, one intent at a time; actions other than
            // ACTION_CHECK_UPDATE are ignored here.
            final String action = intent.getAction();
            if (ACTION_CHECK_UPDATE.equals(action)) {
                final String appId = intent.getStringExtra(EXTRA_APP_ID);
                final String requestUrl = intent.getStringExtra(EXTRA_REQUEST_URL);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                // An empty or missing app id falls back to this app's package name.
                handleActionCheckUpdate(requestUrl, TextUtils.isEmpty(appId) ? getPackageName() : appId, receiver);
            }
        }
    }

    /**
     * Shared by helpNotify, which posts the update notification, and onStart, which cancels it.
     */
    private static final int NOTIFY_ID = 4870;

    private void handleActionCheckUpdate(final String requestUrl, final String appId, ResultReceiver receiver) {
        // Output arrays filled by WebHelper: verInfo holds the newest version, the required
        // (request) version and the update log, and urls holds the download URL.
        final String[] verInfo = new String[]{null, null, null};
        final String[] urls = new String[]{null};
        if (receiver == null)
            try {
                // A plain ResultReceiver's onReceiveResult does nothing, so later send calls need
                // no null checks and simply go nowhere.
                receiver = new ResultReceiver(new Handler(Looper.getMainLooper()));
            } catch (Exception ex) {
                receiver.send(RESULT_NEW_VERSION, null);
                return;
            }
        try {
            // A code of 0 means success; any other code clears the cache below.
            final int code = WebHelper.startCheckUpdateService(requestUrl, appId, verInfo, urls);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Success with an empty newest version is treated like a failure: the cache is cleared
            // and a null Bundle is sent.
            if (code == 0) {
                if (!TextUtils.isEmpty(verInfo[0])) {
                    final String cachedVer = prefs.getString(KEY_CACHED_VERSION, null);
                    final boolean needForceUpdate = helperNeedForceUpdate(this, verInfo[1]);
                    // Broadcasts when an update is required, or when the newest version differs
                    // from the cached one, so the same optional version is announced only once.
                    // For example, installed 1.2 with 1.3 cached and no required version sends
                    // nothing on a second check.
                    if (needForceUpdate || (cachedVer == null || !cachedVer.equals(verInfo[0]))) {
                        final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // The broadcast is sent only if the installed version is older; a server
                        // version equal to or below the installed one is cached but not announced.
                        if (compareVersion(pinfo.versionName, verInfo[0]) < 0) {
                            //  发送广播，更新界面
                            final Intent toUi = new Intent(ACTION_CHECK_UPDATE);
                            toUi.putExtra(EXTRA_NEWEST_VERSION, verInfo[0]);
                            toUi.putExtra(EXTRA_REQUEST_VERSION, verInfo[1]);
                            toUi.putExtra(EXTRA_UPDATE_LOG, verInfo[2]);
                            toUi.putExtra(EXTRA_DOWNLOAD_URL, urls[0]);
                            toUi.putExtra(EXTRA_APP_ID, appId);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(toUi);
                        }
                    }
                    // 保存查询过的最新版本号
                    prefs.edit()
                            .putString(KEY_CACHED_VERSION, verInfo[0])
                            .putString(KEY_CACHED_REQUEST_VERSION, verInfo[1])
                            .putString(KEY_CACHED_URL, urls[0])
                            .putString(EXTRA_UPDATE_LOG, verInfo[2])
                            .commit();
                    //  发送广播：查询更新成功
                    final Bundle data = new Bundle();
                    // The cache is written before this send, so a receiver reacting to the result
                    // can already read it through the helpers.
                    data.putString(RESULT_NEW_VERSION_NAME_VALUE, verInfo[0]);
                    // Sent whether or not the broadcast went out; the Bundle carries the newest
                    // version name.
                    receiver.send(RESULT_NEW_VERSION, data);
                } else {
                    //  清空查询过最新的版本号
                    prefs.edit()
                            .putString(KEY_CACHED_VERSION, null)
                            .putString(KEY_CACHED_REQUEST_VERSION, null)
                            .putString(KEY_CACHED_URL, null)
                            .putString(EXTRA_UPDATE_LOG, null)
                            .commit();
                    //  发送广播：查询更新失败
                    receiver.send(RESULT_NEW_VERSION, null);
                }
            } else {
                //  清空查询过最新的版本号
                prefs.edit()
                        .putString(KEY_CACHED_VERSION, null)
                        .putString(KEY_CACHED_REQUEST_VERSION, null)
                        .putString(KEY_CACHED_URL, null)
                        .putString(EXTRA_UPDATE_LOG, null)
                        .commit();
                //  发送广播：查询更新失败
                receiver.send(RESULT_NEW_VERSION, null);
            }
        } catch (final Exception ex) {
            // Any exception, including a missing package, sends a null result and leaves the cache
            // as it was.
            receiver.send(RESULT_NEW_VERSION, null);
        }
    }


    /**
     * Posts a notification whose body and "download" action both start ACTION_START_DOWNLOAD in
     * this service, plus a "later" action unless an update is required.
     */
    public static void helpNotify(Context ctx, String verInfo, String newestRequestVerInfo, String msg, String url) {
        // 弹出notify提示下载新版本
        final NotificationManager nmgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Carries the version and URL that onStart uses for the APK name and the download request.
        Intent intent = new Intent(ctx, CheckUpdateIntentService.class);
        intent.setAction(ACTION_START_DOWNLOAD);
        intent.putExtra(EXTRA_NEWEST_VERSION, verInfo);
        intent.putExtra(EXTRA_DOWNLOAD_URL, url);

        // Both PendingIntents use request code 0, but their actions differ, so the system keeps
        // them apart; FLAG_ONE_SHOT lets each fire only once.
        PendingIntent pIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Intent intent2 = new Intent(ctx, CheckUpdateIntentService.class);
        intent2.setAction(ACTION_CANCEL_NOTIFY);
        PendingIntent pIntent2 = PendingIntent.getService(ctx, 0, intent2, PendingIntent.FLAG_ONE_SHOT);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_stat_new_version)
                .addAction(R.drawable.ic_stat_accept, "下载并更新", pIntent)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(String.format("[%s]检测到新版本:%s", ctx.getString(R.string.app_name), verInfo))
                .setSound(soundUri)
                .setAutoCancel(false)
                .setContentIntent(pIntent);
        // When the installed version is below the required version, the "later" action is left
        // out, so the only action offered is to download.
        if (!helperNeedForceUpdate(ctx, newestRequestVerInfo))
            mBuilder.addAction(R.drawable.ic_stat_cancel, "暂不更新", pIntent2);

        //  创建更新描述
        final String[] msgs = msg.split("\n");
        // The expanded view lists the update log line by line, with the same title as the
        // collapsed text.
        final NotificationCompat.InboxStyle linesStyle = new NotificationCompat.InboxStyle();
        linesStyle.setBigContentTitle(String.format("[%s]检测到新版本:%s", ctx.getString(R.string.app_name), verInfo));
        boolean hasRealMsg = false;
        // Skips empty lines, so a log such as "fix A\n\nfix B" shows two lines.
        for (int i = 0; i < msgs.length; i++) {
            if (!TextUtils.isEmpty(msgs[i])) {
                linesStyle.addLine(msgs[i]);
                hasRealMsg = true;
            }
        }

        // If the log has no non-empty line, the expanded style is not set and only the one-line
        // text is shown.
        if (hasRealMsg)
            mBuilder.setStyle(linesStyle);
        // Reusing NOTIFY_ID replaces any earlier update notification instead of stacking a second
        // one.
        nmgr.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Shows a dialog that cannot be cancelled and offers only download or exit; returns without a
     * dialog if there is no newest version.
     */
    public static void helperforceUpdateApp(final Activity activity, final String newestVer, final String url) {
        if (TextUtils.isEmpty(newestVer))
            return;
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The positive button starts a DownloadManager download through onStart; any other
                // button closes the activity.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(activity, CheckUpdateIntentService.class);
                        intent.setAction(ACTION_START_DOWNLOAD);
                        intent.putExtra(EXTRA_NEWEST_VERSION, newestVer);
                        intent.putExtra(EXTRA_DOWNLOAD_URL, url);

                        activity.startService(intent);

                        // Swaps the activity to an "updating" layout so the old screen can no
                        // longer be used while the download runs.
                        activity.setContentView(R.layout.activity_main_updating);
                        break;
                    default:
                        activity.finish();
                        break;
                }
            }
        };
        // setCancelable(false) blocks the back key, so the user must pick one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_hint)
                .setMessage(activity.getString(R.string.update_to_new) + newestVer + activity.getString(R.string.imm_update))
                .setPositiveButton(R.string.update2, l)
                .setNegativeButton(R.string.exit, l).setCancelable(false).show();
    }

    /**
     * Shows the cached update log with a download button that runs helperDoUpdate; cancelListener
     * may be null, and the dialog then just closes.
     */
    public static void helperTipAndUpdate(final Activity activity, DialogInterface.OnClickListener cancelListener) {
        // The log is cached by handleActionCheckUpdate; if none is cached, the string "null"
        // appears in the message.
        final String strUpdateMsg = PreferenceManager.getDefaultSharedPreferences(activity).getString(EXTRA_UPDATE_LOG, null);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_available_desc))
                .setMessage(String.format(activity.getString(R.string.change_log), strUpdateMsg))
                .setPositiveButton(R.string.download_update, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        helperDoUpdate(activity);
                    }
                }).setNegativeButton(activity.getString(R.string.cancel_update), cancelListener).show();
    }

    /**
     * Same dialog, with no extra action on cancel.
     */
    public static void helperTipAndUpdate(final Activity activity) {
        helperTipAndUpdate(activity, null);
    }

    /**
     * Downloads the cached URL in an AsyncTask behind a progress dialog that cannot be cancelled,
     * then launches the installer.
     */
    public static void helperDoUpdate(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both values come from the last successful check; with an empty cache the URL is null and
        // the task fails with -2.
        final String newestVer = prefs.getString(KEY_CACHED_VERSION, null);
        final String downladUrl = prefs.getString(KEY_CACHED_URL, null);
        View view = LayoutInflater.from(activity).inflate(R.layout.download_dlg_view, null, false);
        final TextView desc = (TextView) view.findViewById(android.R.id.text1);
        final TextView size = (TextView) view.findViewById(android.R.id.text2);
        // The dialog stays until onPostExecute dismisses it, whatever the result.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false).show();

        // Result codes: 0 means done, -1 means no folder could be made, -2 means an exception with
        // mErrorDetail set, and any other value is a non-200 HTTP status.
        final AsyncTask<Object, Long, Integer> task = new AsyncTask<Object, Long, Integer>() {

            File mDstApk;
            String mErrorDetail;
            int mState = 0;

            // Stays -1 when the server sends no Content-Length; progress is then never published.
            int mTotalLength = -1;

            @Override
            protected Integer doInBackground(Object... params) {
                URL url = null;
                HttpURLConnection con = null;
                OutputStream out = null;
                InputStream inputStream = null;
                try {
                    url = new URL(downladUrl);
                    con = (HttpURLConnection) url.openConnection();
                    con.connect();
                    // A non-200 status is returned as the result; onPostExecute only dismisses the
                    // dialog for such codes.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return con.getResponseCode();
                    }
                    mTotalLength = con.getContentLength();
                    inputStream = con.getInputStream();
					/*
					 * 取得SDCard目录
					 */
                    final String dstFileName = String.format("%s_%s.apk", activity.getString(R.string.app_name), newestVer);
                    // Writes to the public Downloads folder, and if that cannot be created, to a
                    // folder named after the app in external storage.
                    File updateDir = new File(Environment.getExternalStorageDirectory(),
                            Environment.DIRECTORY_DOWNLOADS);
                    updateDir.mkdirs();
                    // mkdirs returns false for an existing folder too, so the result is checked
                    // with exists rather than by its return value.
                    if (!updateDir.exists()) {
                        updateDir = new File(Environment.getExternalStorageDirectory(),
                                activity.getString(R.string.app_name));
                        updateDir.mkdirs();
                    }
                    // Neither folder exists, usually because there is no usable external storage;
                    // onPostExecute shows the "insert SD card" toast.
                    if (!updateDir.exists())
                        return -1;
                    mDstApk = new File(updateDir, dstFileName);
                    out = new FileOutputStream(mDstApk);
                    long lastPush = SystemClock.uptimeMillis();
                    long curPos = 0;
                    byte[] buf = new byte[4096];
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                    do {
                        int rc = inputStream.read(buf);
                        if (rc == -1)
                            break;
                        // A cancelled task returns early; AsyncTask then calls onCancelled instead
                        // of onPostExecute, so no install is attempted.
                        if (isCancelled()) {
                            return 0;
                        }
                        curPos += rc;
                        // 增加 time stamp 判断, 定时输出
                        final long sampleTime = SystemClock.uptimeMillis();
                        // Publishes at most once per second and only with a known length, which
                        // keeps the division in onProgressUpdate off zero.
                        if (mTotalLength > 0 && sampleTime - lastPush >= 1000) {
                            publishProgress(curPos);
                            lastPush = sampleTime;
                        }
                        out.write(buf, 0, rc);
                    } while (true);
                    return 0;
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                    mErrorDetail = "" + ex.getMessage();
                    return -2;
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    mErrorDetail = "" + ex.getMessage();
                    return -2;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    mErrorDetail = "网络异常";
                    return -2;
                } finally {
                    try {
                        if (out != null)
                            out.close();
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException ignored) {
                    }
                    if (con != null)
                        con.disconnect();
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // For example, 2,097,152 of 4,194,304 bytes gives 50, shown as "50%" and
                // "2048KB/4096KB".
                long percent = values[0] * 100 / mTotalLength;
                desc.setText(String.format("%02d%%", percent));
                size.setVisibility(View.VISIBLE);
                size.setText(String.format("%dKB/%dKB", values[0] / 1024, mTotalLength / 1024));
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Checks isShowing because the activity may already have closed the dialog.
                if (dlg.isShowing())
                    dlg.dismiss();
                // Installs from a file URI of the written APK; the file is only set when the copy
                // ran to the end.
                if (result == 0) {
                    installAPK(activity, Uri.fromFile(mDstApk));
                } else if (result == -1) {
                    Toast.makeText(activity, "下载文件未成功，请插入SD卡后重试", Toast.LENGTH_SHORT).show();
                } else if (result == -2) {
                    new AlertDialog.Builder(activity)
                            .setMessage(String.format("下载文件未成功（%s）", mErrorDetail))
                            .show();
                }
            }
        };
        // From API 11 the task runs on the thread pool, so it is not stuck behind other AsyncTasks
        // on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Returns true and shows the forced-update dialog when the cached required version is newer
     * than the installed one.
     */
    public static boolean helperCheckCached(final Activity activity) {
        boolean needForceUpdate = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final String requestVer = prefs.getString(KEY_CACHED_REQUEST_VERSION, null);
        // The assignment keeps the result for the return value; an empty cache gives false and no
        // dialog.
        if ((needForceUpdate = helperNeedForceUpdate(activity, requestVer))) {
            final String newestVer = prefs.getString(KEY_CACHED_VERSION, null);
            final String downladUrl = prefs.getString(KEY_CACHED_URL, null);
            helperforceUpdateApp(activity, newestVer, downladUrl);
        }
        return needForceUpdate;
    }

    /**
     * Returns true only when requestVer is non-empty and the installed versionName is older; for
     * example, installed 2.0 with 2.1 required gives true.
     */
    public static boolean helperNeedForceUpdate(Context ctx, String requestVer) {
        if (TextUtils.isEmpty(requestVer))
            return false;
        try {
            final PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A missing package is logged and treated as no forced update.
            return compareVersion(pinfo.versionName, requestVer) < 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Compares version names part by part, numeric parts as numbers: 1.10 is newer than 1.9. */
    private static int compareVersion(String ver, String other) {
        // Splits on literal dots; the regex needs the escape, since "." alone would match every
        // character.
        final String[] a = ver.split("\\."), b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as "0", so "1.2" and "1.2.0" compare equal.
            final String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            // Parts that are not all digits compare as strings: "0-beta" against "0" is greater
            // because it is longer, so "1.0-beta" counts as newer than "1.0".
            final int c = x.matches("\\d+") && y.matches("\\d+")
                    ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y)) : x.compareTo(y);
            if (c != 0)
                return c;
        }
        return 0;
    }

    /**
     * True when the cached newest version is newer than the installed one; nothing is fetched, so
     * it reflects the last check only.
     */
    public static boolean helperNewVersionAvailable(Activity activity) {
        boolean b = false;
        final String newestVer = PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY_CACHED_VERSION, null);
        // An empty cache, including one cleared after a failed check, means no new version.
        if (TextUtils.isEmpty(newestVer))
            return false;
        try {
            // 本地版本号低于缓存的最新版本号时有新版本
            final PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (compareVersion(pinfo.versionName, newestVer) < 0) {
                b = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * A failed check stores null, which SharedPreferences treats as removing the key, so defVal is
     * returned then.
     */
    public static String helperGetDownloadUrl(final Context ctx, String defVal) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_CACHED_URL, defVal);
    }
}
