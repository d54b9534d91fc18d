/*
 * Checks a server for a newer app version, asks the user to update, downloads the package to
 * external storage and opens the installer. checkUpdate sends a GET request, and the response or
 * the failure is posted to a Handler as a PARSE message. parse decodes the action code, stores the
 * version name, download URL and mandatory flag in mHashMap, and posts UPDATE. The update dialog's
 * accept button opens a progress dialog and starts a thread that streams the file and posts
 * progress, finish and close messages back to the Handler. isBackground suppresses the check's
 * loading dialog and all toasts.
 */
package com.talritix.driver.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.talritix.driver.R;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;
import com.talritix.driver.module.protocol.NetErrorConvert;
import com.talritix.driver.module.protocol.ProtocolUtility;
import com.talritix.driver.module.widget.CustomToast;
import com.gc.materialdesign.widgets.Dialog;
import com.gc.materialdesign.widgets.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App更新服务
 *
 */
public class UpdateService {
    private final String TAG = "UpdateService";

    /**
     * Message codes routed through mHandler; each value selects one branch of handleMessage.
     */
    private interface EVENT {
        int PARSE = 0;
        int UPDATE = 1;
        int UPDATE_LAST_VERSION = 2;
        int UPDATE_STH_ERROR = 3;
        int UPDATE_PROGRESS = 4;
        int UPDATE_FINISH = 5;
        int UPDATE_PROGRESS_CLOSE = 6;
    }

    private Context mContext;
    /**
     * Filled by parse from the server reply and read later by the dialog, the download thread and
     * installApk, so those steps depend on parse having stored name, url and MustUpdate first.
     */
    private Map<String, String> mHashMap;
    private Handler mHandler;
    private RequestQueue mQueue;
    /**
     * Checked after each chunk is written; the download loop stops once it is true.
     */
    private boolean cancelUpdate = false;
    private RuntimeInfo mRuntimeInfo;
    /**
     * When true, no loading dialog is shown during the check and showToast does nothing, so the
     * check can run silently.
     */
    private boolean isBackground = false;
    /**
     * progressDialog covers the version check and loadDialog covers the download.
     */
    private ProgressDialog progressDialog,loadDialog;

    public UpdateService(Context context,
                         RequestQueue queue,
                         RuntimeInfo runtimeInfo,
                         boolean isbg) {
        // Built with the no-argument constructor, the Handler is tied to the looper of the thread
        // that creates this object, so messages from the download thread are handled there; build
        // this object on the UI thread for the dialogs to work.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EVENT.PARSE:
                        // A null obj marks the error path from checkUpdate, so parse receives it
                        // as a failure.
                        parse((msg.obj != null), (String) msg.obj);
                        break;
                    case EVENT.UPDATE:
                        // MustUpdate is "1" only for action 3, and that value hides the later
                        // button.
                        showUpdateNotice(mHashMap.get("MustUpdate").equals("1"));
                        break;
                    case EVENT.UPDATE_LAST_VERSION:
                        showToast(mContext.getString(R.string.msg_notice_update_no_need), Toast.LENGTH_SHORT);
                        break;
                    case EVENT.UPDATE_STH_ERROR:
                        showToast(mContext.getString(R.string.msg_notice_update_else), Toast.LENGTH_SHORT);
                        break;
                    case EVENT.UPDATE_PROGRESS:
                        // progress is written by the download thread and read only when this
                        // message is handled, so the shown value may be newer than the one current
                        // when the message was posted.
                        loadDialog.setContent(mContext.getString(R.string.loading) + "(" + progress + "%)");
                        break;
                    case EVENT.UPDATE_FINISH:
                        installApk();
                        break;
                    case EVENT.UPDATE_PROGRESS_CLOSE:
                        if (loadDialog != null && loadDialog.isShowing()) {
                            loadDialog.dismiss();
                        }
                    default:
                        break;
                }
            }
        };
        mContext = context;
        mQueue = queue;
        mRuntimeInfo = runtimeInfo;
        isBackground = isbg;
        mHashMap = new HashMap<String, String>();
    }

    public void checkUpdate() {
        // The request parameters are taken from the runtime info map as they are.
        Map<String, String> mData = mRuntimeInfo.getData();
        NetTask task = new NetTask(Request.Method.GET, NetTask.APIAction.CHECK_UPDATE, mQueue, mContext,
                new NetTask.Listener() {
                    @Override
                    public void onResponse(String response) {
                        Message msg = mHandler.obtainMessage(EVENT.PARSE,
                                response);
                        mHandler.sendMessage(msg);
                    }
                }, new NetTask.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors use the same PARSE message with a null obj, so parse shows the generic
                // failure toast and still closes the dialog.
                Message msg = mHandler.obtainMessage(EVENT.PARSE, null);
                mHandler.sendMessage(msg);
            }
        }, mData, null);
        task.start();
        // The dialog is shown after the request starts, but parse is reached only through a posted
        // message, so when checkUpdate runs on the handler's thread the dialog exists before parse
        // dismisses it.
        if(!isBackground){
            progressDialog = new ProgressDialog(mContext,mContext.getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }

    /**
     * Maps the reply to one follow-up: status 0 with action 1 means the app is current, 2 an
     * optional update, 3 a mandatory one, and any other action an error; a non-zero status shows
     * the server's error code translated by NetErrorConvert.
     */
    private void parse(boolean isSuccess, String response) {
        if (isSuccess) {
            JSONObject result = ProtocolUtility.extractData(response);
            if (result != null) {
                try {
                    int status = result.getInt("status");
                    if (status == 0) {
                        JSONObject data = result.getJSONObject("data");
                        if (data.getInt("action") == 1) {
                            mHandler.sendEmptyMessage(EVENT.UPDATE_LAST_VERSION);
                        } else if (data.getInt("action") == 2) {
                            // The empty-string prefix makes the value a String; name is also used
                            // as the file name the package is saved under.
                            mHashMap.put("version", "" + data.getString("latest_version_code"));
                            mHashMap.put("name", data.getString("latest_version_name"));
                            mHashMap.put("url", data.getString("download_url"));
                            mHashMap.put("MustUpdate","0");
                            mHandler.sendEmptyMessage(EVENT.UPDATE);
                        } else if (data.getInt("action") == 3) {
                            mHashMap.put("version", "" + data.getString("latest_version_code"));
                            mHashMap.put("name", data.getString("latest_version_name"));
                            mHashMap.put("url", data.getString("download_url"));
                            mHashMap.put("MustUpdate","1");
                            mHandler.sendEmptyMessage(EVENT.UPDATE);
                        } else {
                            mHandler.sendEmptyMessage(EVENT.UPDATE_STH_ERROR);
                        }
                    } else {
                        String code = result.getJSONObject("error").getString("code");
                        showToast(NetErrorConvert.converter(mContext, code), Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    showToast(mContext.getString(R.string.msg_notice_network_data_error), Toast.LENGTH_LONG);
                }
            } else {
                showToast(mContext.getString(R.string.msg_notice_network_data_error), Toast.LENGTH_LONG);
            }
        } else {
            showToast(mContext.getString(R.string.msg_protocol_code_default), Toast.LENGTH_LONG);
        }
        // Reached on every branch above, so the check dialog closes after any reply; in background
        // mode no dialog was created.
        if(!isBackground)progressDialog.dismiss();
    }

    /**
     * 显示软件更新对话框
     *
     */
    private void showUpdateNotice(boolean mustUpdate) {
        // The dialog shows the version name, not the version code.
        Dialog noticeDialog=new Dialog(mContext, mContext.getString(R.string.update), mContext.getString(R.string.msg_notice_update_new_version)+"\n"+ mContext.getString(R.string.msg_notice_version_update)+mHashMap.get("name"));
        noticeDialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDownloadDialog();
            }
        });
        // With no cancel button and cancelling disabled, a mandatory update leaves accept as the
        // only way to close the dialog.
        if(!mustUpdate) noticeDialog.addCancelButton(mContext.getString(R.string.msg_notice_update_later));
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }


    private String mSavePath;
    private int progress;


    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        // Replaces any earlier loadDialog reference; the download thread updates and closes this
        // dialog through the handler.
        loadDialog = new ProgressDialog(mContext,mContext.getString(R.string.loading));
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.setCancelable(false);
        loadDialog.show();
        downloadApk();
    }

    private void downloadApk() {
        new downloadApkThread().start();
    }

    /**
     * Streams the file in 1 KB chunks into the download folder on external storage, and does no
     * download if storage is not mounted.
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                // If storage is not mounted, the download is skipped but the close message below
                // is still posted, so the progress dialog goes away.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "download";
                    URL url = new URL(mHashMap.get("url"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // getContentLength returns -1 when the server sends no length; the progress
                    // computation below allows for that.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    Log.e("length>>",""+length);
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        // mkdir creates only the last folder level, so the storage root must
                        // already exist.
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, mHashMap.get("name"));
                    // The name comes from the server: the file must stay inside the download folder.
                    if (!apkFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                        // Throwing here jumps to the catch, which logs the error, and then the
                        // dialog is closed without anything being written.
                        throw new IOException("file name leaves the download folder: " + mHashMap.get("name"));
                    }
                    // An earlier file with the same name is removed so the new download starts
                    // empty.
                    if(apkFile.exists()) apkFile.delete();
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    do {
                        int numread = is.read(buf);
                        // read returns -1 at the end of the stream, and clamping keeps count from
                        // dropping by one. For example, 512000 bytes of 1024000 give progress 50.
                        count += Math.max(numread, 0);
                        // Without a content length (-1) no share can be told.
                        progress = length > 0 ? (int) (((double) count / length) * 100.0) : 0;
                        //更新进度
                        mHandler.sendEmptyMessage(EVENT.UPDATE_PROGRESS);
                        // The messages are handled in order PROGRESS, FINISH, then CLOSE, so the
                        // installer is started before the progress dialog is dismissed.
                        if (numread <= 0) {
                            //下载完成通知安装
                            mHandler.sendEmptyMessage(EVENT.UPDATE_FINISH);
                            break;
                        }
                        //写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);//取消则停止下载.
                    // Reached both at the end of the stream and when cancelUpdate stops the loop;
                    // in the cancel case no install message is sent.
                    fos.close();
                    is.close();
                }
            } catch (Exception e) {
                // Any failure, including network errors, is only logged, and no toast is shown.
                Log.e(TAG, e.toString());
            }
            //取消下载对话框显示
            mHandler.sendEmptyMessage(EVENT.UPDATE_PROGRESS_CLOSE);
        }
    }

    /**
     * 安装APK文件
     */
    private void installApk() {
        // Rebuilds the path the download thread wrote from mSavePath and the server-given name,
        // and returns quietly if nothing was saved.
        File apkfile = new File(mSavePath, mHashMap.get("name"));
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The file URI and the package-archive MIME type ask the system to open the file in its
        // package installer.
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    /**
     * Reads the whole stream as text in the given charset by way of buffer2String.
     */
    private String inputStream2String(InputStream is, String encode) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is, encode));
        return buffer2String(in);
    }

    /**
     * readLine drops line breaks, so lines are joined with no separator: "a\nb" becomes "ab".
     */
    private String buffer2String(BufferedReader buf) throws IOException {
        StringBuffer buffer = new StringBuffer();
        String line = null;
        while ((line = buf.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }

    /**
     * 显示Toast
     *
     * @param message
     * @param duration
     */
    private void showToast(String message, int duration) {
        // LENGTH_SHORT and the caller's duration are passed as separate arguments to
        // CustomToast.MakeText.
        if (!isBackground) {
            CustomToast cs=  CustomToast.MakeText(mContext, message, Toast.LENGTH_SHORT,duration);
            cs.show();
        }
    }
}
