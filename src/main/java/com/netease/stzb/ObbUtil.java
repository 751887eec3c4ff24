/*
 * Gets the app's expansion (OBB) files into place before the launcher continues. It first makes
 * sure the main OBB path can be read, either by holding the external-storage read permission or by
 * opening the file directly. If neither works, it walks the user through up to two permission
 * requests and then offers the app settings page. Once reading is possible, it checks the files
 * against the expected sizes in a bundled config asset. If a file does not match, it deletes both
 * files and starts a Play expansion download with a progress dialog. After the download completes,
 * it runs the whole check again. The launcher is called back only when the check passes or is not
 * needed, and the activity is finished on failures the user cannot fix.
 */
package com.netease.stzb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * The launcher is both the Context for dialogs and the receiver of results. It must forward its
 * resume, stop and permission-result callbacks here for the download client and the permission
 * flow to work.
 */
public class ObbUtil {

    private Launcher mLauncher = null;
    /**
     * The one download progress dialog, shared with the abort, quit and settings dialogs, which
     * dismiss it. Null means none is showing, and the download callbacks test for null before
     * touching it.
     */
    private ProgressDialog mProgressBar = null;
    /**
     * Stays null until a download is actually started, so onResume and onStop do nothing before
     * then.
     */
    private IStub mDownloaderClientStub = null;
    /**
     * Set only in onServiceConnected; the cellular confirm buttons call it, so that dialog is
     * meant to appear only after the service has connected.
     */
    private IDownloaderService mRemoteService = null;

    /**
     * The two request codes let onRequestPermissionsResult tell a refusal of the first request
     * from a refusal of the retry that follows the first refusal.
     */
    private int REQUEST_PERMISSION_CODE_FIRST = 1631631;
    private int REQUEST_PERMISSION_CODE_SECOND = 1631632;

    public ObbUtil(Launcher launcher) {
        mLauncher = launcher;
    }

    /**
     * Reattaches the download client whenever the activity resumes, so progress and state updates
     * reach this object again after it was stopped.
     */
    public  void onResume() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(mLauncher);
        }
    }

    public void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(mLauncher);
        }
    }

    /**
     * Opening and closing a reader on the main OBB tests actual read access. It returns false when
     * the file is missing as well as when access is denied, since both throw an IOException.
     */
    private boolean isObbCanRead(){
        String obbPath = getObbFilePath(true);
        File fileObb = new File(obbPath);

        try {
            new BufferedReader(new FileReader(fileObb)).close();
            return true;
        } catch (IOException e) {
            Log.d("ObbUtil","need read permission to read obb");
            return false;
        }
    }


    // 入口函数，需要检查读取权限
    public void checkObbWithPermission() {
        Log.d("ObbUtil","begin to checkObbWithPermission");
        // Even without the granted permission, the file may already be readable, so the direct
        // open is tried before anything is shown to the user.
        if (mLauncher.getPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startCheck();
        } else {
            if(isObbCanRead()) {
                startCheck();
            }else{
                showPermissionExplain();
            }
        }
    }

    // 权限申请返回结果
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes from other requests are ignored. An empty grant array, which happens when the
        // request is interrupted, counts as a refusal.
        if (requestCode == REQUEST_PERMISSION_CODE_FIRST || requestCode == REQUEST_PERMISSION_CODE_SECOND) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCheck();
            } else {
                if (requestCode == REQUEST_PERMISSION_CODE_FIRST) {
                    showPermissionRefusedFirst();
                } else {
                    showPermissionRefusedSecond();
                }
            }
        }
    }

    /**
     * 读取sd卡权限申请说明
     */
    private void showPermissionExplain() {
        // Dialogs in this flow cannot be cancelled, so the user must press a button and the flow
        // always continues from here.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                mLauncher)
                .setTitle(mLauncher.getStringId("neox_read_permission_title"));

        alertDialogBuilder
                .setMessage(mLauncher.getStringId("neox_read_permission_notice_content"))
                .setIcon(mLauncher.getDrawableId("ic_launcher"));

        alertDialogBuilder.setNegativeButton(mLauncher.getStringId("neox_confirm"), new DialogInterface.OnClickListener() {
            @TargetApi(23)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result comes back through onRequestPermissionsResult with the first code.
                ActivityCompat.requestPermissions(mLauncher, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE_FIRST);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 拒绝了第一次申请时显示
     */
    private void showPermissionRefusedFirst() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                mLauncher)
                .setTitle(mLauncher.getStringId("neox_read_permission_title"));

        alertDialogBuilder
                .setMessage(mLauncher.getStringId("neox_read_permission_refused_content_first"))
                .setIcon(mLauncher.getDrawableId("ic_launcher"));

        alertDialogBuilder.setNegativeButton(mLauncher.getStringId("neox_confirm"), new DialogInterface.OnClickListener() {
            @TargetApi(23)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asking again with the second code means a second refusal leads to the settings
                // dialog instead of another request.
                ActivityCompat.requestPermissions(mLauncher, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE_SECOND);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 第二次被拒后停止引导，
     * 跳转到Settings页面，打开当前app权限页面，让用户可以自己设置权限。
     */
    private void showPermissionRefusedSecond() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                mLauncher)
                .setTitle(mLauncher.getStringId("neox_read_permission_title"));

        alertDialogBuilder
                .setMessage(mLauncher.getStringId("neox_read_permission_refused_content_second"))
                .setIcon(mLauncher.getDrawableId("ic_launcher"));

        alertDialogBuilder.setPositiveButton(mLauncher.getStringId("neox_read_permission_setting"), new DialogInterface.OnClickListener() {
            @TargetApi(9)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons end the activity. The settings route relies on the user granting
                // the permission there and starting the app again.
                Uri packageURI = Uri.parse("package:" + mLauncher.getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                mLauncher.startActivity(intent);
                dialog.dismiss();
                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                    mProgressBar = null;
                }
                mLauncher.finish();
            }
        });
        alertDialogBuilder.setNegativeButton(mLauncher.getStringId("neox_read_permission_quit"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                    mProgressBar = null;
                }
                mLauncher.finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // 下面是update逻辑

    private enum CheckResult {
        /**
         * Not needing a check and passing the check are handled the same way by startCheck; they
         * stay separate values only for the log.
         */
        RESULT_NOT_NEED_CHECK,
        RESULT_CHECK_CONFIG_FAILED,
        RESULT_CHECK_OBB_SUCCESS,
        RESULT_CHECK_OBB_FAILED,
    }

    private void startCheck()
    {
        // Results map as follows: NOT_NEED_CHECK or OBB_SUCCESS tells the launcher to continue;
        // OBB_FAILED re-downloads; CONFIG_FAILED shows an abort dialog.
        CheckResult result = checkObbFile();
        Log.d("ObbUtil","begin to startCheck " + result);
        switch (result) {
            case RESULT_NOT_NEED_CHECK:
            case RESULT_CHECK_OBB_SUCCESS:
                mLauncher.notifyCheckObbSuccess();
                break;
            case RESULT_CHECK_OBB_FAILED:
                // Both main and patch are removed before downloading, so the download starts from
                // a clean state even if only one file was wrong.
                checkAndDeleteFile(getObbFilePath(true));
                checkAndDeleteFile(getObbFilePath(false));
                startDownloadOBB();
                break;
            case RESULT_CHECK_CONFIG_FAILED:
                showFinishMessage(mLauncher.getResources().getString(mLauncher.getStringId("neox_launcher_failure_engine")));
                break;
            default:
                break;
        }
    }

    private CheckResult checkObbFile()
    {
        // A missing or unparsable config asset returns null and skips the check entirely. This
        // differs from a config that parses but has bad fields, which fails.
        JSONObject json = getObbConfig();

        if(null == json)
            return CheckResult.RESULT_NOT_NEED_CHECK;

        try {
            // getBoolean and getInt throw when a key is missing or has the wrong type. The catch
            // below turns that into CONFIG_FAILED and the abort dialog.
            if (!json.getBoolean("check"))
                return CheckResult.RESULT_NOT_NEED_CHECK;

            //check need to update
            int main = json.getInt("main");
            // The main value is the expected exact byte size of the main OBB. A value of zero or
            // below always fails in compareObb.
            if(!compareObb(getObbFilePath(true),main))
                return CheckResult.RESULT_CHECK_OBB_FAILED;

            int patch = json.getInt("patch");
            // The patch is optional. A patch value of zero or less means no patch file is
            // expected, and the check passes on the main file alone.
            if(patch > 0)
                if(!compareObb(getObbFilePath(false),patch))
                    return CheckResult.RESULT_CHECK_OBB_FAILED;

        } catch(Exception e) {
            e.printStackTrace();
            Log.e("ObbUtil","check obb_config.json error");
            return CheckResult.RESULT_CHECK_CONFIG_FAILED;
        }

        return CheckResult.RESULT_CHECK_OBB_SUCCESS;
    }

    private JSONObject getObbConfig() {
        JSONObject json =null;

        try {
            StringBuilder builder = new StringBuilder();
            AssetManager am = mLauncher.getAssets();
            // Lines are joined without separators, which is fine for JSON because line breaks
            // there are only whitespace.
            BufferedReader bf = new BufferedReader(new InputStreamReader(am.open("obb_config.json")));
            String line;
            while ((line = bf.readLine()) != null) {
                builder.append(line);
            }
            bf.close();

            json = new JSONObject(builder.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ObbUtil","parse obb.config error");
        }
        return json;
    }

    /**
     * Builds the name the Play expansion format expects from the installed versionCode. For
     * example, versionCode 120 and package com.example.app give main.120.com.example.app.obb, or
     * patch.120.com.example.app.obb when bMain is false.
     */
    private String getOBBFilename(boolean bMain){
        PackageManager manager = mLauncher.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mLauncher.getPackageName(), 0);

            StringBuilder builder =new StringBuilder() ;
            if(bMain)
                builder.append("main.");
            else
                builder.append("patch.");
            builder.append(info.versionCode);
            builder.append(".");
            builder.append(mLauncher.getPackageName());
            builder.append(".obb");
            return builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String getObbFilePath(boolean bMain){
        StringBuilder builder = new StringBuilder();
        // The result is the external storage root followed by /Android/obb/<package>/ and the file
        // name. For example,
        // /storage/emulated/0/Android/obb/com.example.app/main.120.com.example.app.obb.
        builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        builder.append("/Android/obb/");
        builder.append(mLauncher.getPackageName());
        builder.append("/");
        builder.append(getOBBFilename(bMain));

        return builder.toString();
    }

    /**
     * Returns -1 for a missing path or a directory, so callers can tell that case from a real
     * length.
     */
    private long getFileSize(String filePath){
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return file.length();
        }else
            return -1;
    }

    private void checkAndDeleteFile(String filePath){
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only an exact byte match passes. With size 1048576, a file of 1048576 bytes returns true; a
     * file of 1048575 bytes, or a missing file (length -1), returns false.
     */
    private boolean compareObb(String filePath, int size) {
        if(size <= 0)
            return false;

        long obbSize = 0;
        try {
            obbSize = getFileSize(filePath);
        } catch (Exception e) {
            e.printStackTrace();

            // 取不到文件大小，可能是权限问题
            Log.d("ObbUtil","compare obb error, maybe do not have permission");
            return false;
        }

        if(obbSize <= 0)
            return false;
        else
            return obbSize == size;
    }

    private void startDownloadOBB() {
        Log.d("ObbUtil","begin to startDownloadOBB");
        // Build an Intent to start this activity from the Notification
        Intent notifierIntent = new Intent(mLauncher, mLauncher.getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mLauncher,
                0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Start the download service (if required)
        int startResult = 0;
        try {
            // The library decides whether a download is needed. If it throws, this method returns
            // without a dialog or a callback to the launcher, so the launcher is left waiting.
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mLauncher,
                    pendingIntent, ObbDownloaderService.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // If no download is needed, check the obb again
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            if (mProgressBar == null) {
                mProgressBar = new ProgressDialog(mLauncher);
            }

            // show progress
            mProgressBar.setIndeterminate(false);
            mProgressBar.setCanceledOnTouchOutside(false);
            mProgressBar.setCancelable(false);
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressBar.setIcon(mLauncher.getDrawableId("ic_launcher"));
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog pass to windows behind it.
            // Keep-screen-on stops the device from sleeping during a long download.
            mProgressBar.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            mProgressBar.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressBar.setTitle(mLauncher.getStringId("neox_launcher_check_update"));
            mProgressBar.setProgress(0);
            mProgressBar.setMax(100);
            mProgressBar.show();

            // The stub receives service callbacks. It must connect here, and also on each
            // onResume, because onStop disconnects it.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(new IDownloaderClient() {
                @Override
                public void onServiceConnected(Messenger m) {
                    Log.i("ObbUtil", "onServiceConnected: " + m);
                    // Allowing downloads over cellular up front means the cellular-permission
                    // pauses below come from the service state rather than from these flags. The
                    // client messenger is then registered so the service sends state and progress
                    // updates back.
                    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
                    mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
                }

                @Override
                public void onDownloadStateChanged(final int newState) {
                    Log.i("ObbUtil", "onDownloadStateChanged: " + newState);
                    switch (newState) {
                        case STATE_COMPLETED:
                            // download finished, close the progress and check the obb again
                            mLauncher.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressBar != null) {
                                        mProgressBar.dismiss();
                                        mProgressBar = null;
                                    }
                                    checkObbWithPermission();
                                }
                            });
                            break;
                        case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                        case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                            // Asks whether to continue without Wi-Fi; the buttons resume or pause
                            // the download through the remote service.
                            showCellularConfirm();
                            break;
                        case STATE_PAUSED_SDCARD_UNAVAILABLE:
                            // A paused download with storage unavailable is treated as fatal: the
                            // abort dialog finishes the activity.
                            showFinishMessage(mLauncher.getResources().getString(mLauncher.getStringId("neox_launcher_no_enough_space")));
                            break;
                        case STATE_FAILED_UNLICENSED:
                        case STATE_FAILED_FETCHING_URL:
                        case STATE_FAILED:
                            showFinishMessage(mLauncher.getResources().getString(mLauncher.getStringId("neox_launcher_failure")));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onDownloadProgress(final DownloadProgressInfo progress) {
                    Log.i("ObbUtil", "onDownloadProgress: " +
                            String.format("curSpeed:%s / timeRemain:%s / progress:%s / total:%s",
                                    String.valueOf(progress.mCurrentSpeed),
                                    String.valueOf(progress.mTimeRemaining),
                                    String.valueOf(progress.mOverallProgress),
                                    String.valueOf(progress.mOverallTotal)));

                    // Multiplies before dividing so integer division keeps the percentage. For
                    // example, 2500 of 10000 bytes gives 250000 / 10000 = 25, where 2500 / 10000 *
                    // 100 would give 0. The value matches the dialog's maximum of 100.
                    final int progressInt = (int) (progress.mOverallProgress * 100 / progress.mOverallTotal);
                    // The progress is set on the UI thread, and the null check skips updates that
                    // arrive after the dialog was dismissed on completion or abort.
                    mLauncher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressBar != null) {
                                mProgressBar.setProgress(progressInt);
                            }
                        }
                    });
                }
            }, ObbDownloaderService.class);
            mDownloaderClientStub.connect(mLauncher);
        }else
            checkObbWithPermission();
    }

    /**
     * Pause keeps the download pending and leaves the progress dialog open. Nothing here finishes
     * the activity, so a later state change decides what happens next.
     */
    private void showCellularConfirm() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                mLauncher)
                .setTitle(mLauncher.getStringId("neox_launcher_warn"));
        alertDialogBuilder
                .setMessage(mLauncher.getStringId("neox_launcher_not_wifi"))
                .setIcon(mLauncher.getDrawableId("ic_launcher"));
        alertDialogBuilder.setPositiveButton(mLauncher.getStringId("neox_launcher_continue"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mRemoteService.requestContinueDownload();
                    }
                });
        alertDialogBuilder.setNegativeButton(mLauncher.getStringId("neox_launcher_stop"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mRemoteService.requestPauseDownload();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shows the final error text with a single abort button. This ends the launcher activity and
     * closes any progress dialog first so it is not left attached to a finishing window.
     */
    private void showFinishMessage(String promptMSG) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                mLauncher)
                .setTitle(mLauncher.getStringId("neox_launcher_warn"));

        alertDialogBuilder
                .setMessage(promptMSG)
                .setIcon(mLauncher.getDrawableId("ic_launcher"));

        alertDialogBuilder.setNegativeButton(mLauncher.getStringId("neox_abort"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                    mProgressBar = null;
                }
                mLauncher.finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
