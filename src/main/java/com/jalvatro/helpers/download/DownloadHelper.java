/*
 * Queues a download of an .apk link through the system DownloadManager. downloadApk checks the
 * suffix, URL-decodes the link for the request itself and takes the file name from the last path
 * segment of the raw link. It then saves the file to the public Downloads folder, shows a
 * notification on completion and sends a Basic Authorization header. The class keeps no state and
 * is a lazily created singleton.
 */
package com.jalvatro.helpers.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.jalvatro.R;
import com.jalvatro.utils.user.log.VLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DownloadHelper {

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class, and
     * class loading guarantees a single instance without locking.
     */
    private static class SingletonHolder {
        private static final DownloadHelper instance = new DownloadHelper();
    }

    public static DownloadHelper getInstance() {
        return SingletonHolder.instance;
    }

    public void downloadApk(Context context, String url) {
        // The match is case-sensitive, so any URL not ending in exactly ".apk" (".APK" included)
        // returns without queuing anything.
        if (url.endsWith(".apk")) {
            // The decoded address is used for the request, while the file name comes from the
            // undecoded URL. For ".../files/my%20game.apk" the download goes to ".../files/my
            // game.apk" but is saved as "my%20game.apk".
            String decode = getDecodeUrl(url);
            String fileName = getFileName(url);

            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileName)) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(decode));
                request.setDescription(context.getString(R.string.casino_apk_description));

                // Makes the saved file visible to the media scanner. The notification stays after
                // the download finishes so the user can open the APK.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getFileName(url));

                String userCredentials = String.format("%s:%s", "YOUR_USERNAME", "YOUR_PASSWORD");
                // The header value is "Basic " plus the Base64 of "user:password". NO_WRAP keeps a
                // line break out of the header. getBytes uses the platform default charset.
                String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);

                request.addRequestHeader("Authorization", basicAuth);

                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue returns at once with a download id that is not kept, so this class
                // cannot later query or cancel the download.
                manager.enqueue(request);
            }
        }
    }

    /**
     * Turns percent escapes into characters and '+' into spaces using UTF-8. If decoding fails, it
     * logs the error and returns null.
     */
    private String getDecodeUrl(String url) {
        String decode = null;
        try {
            decode = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            VLog.e(this.getClass(), "Cant decode url: " + url);
            e.printStackTrace();
        }
        return decode;
    }

    /**
     * Returns everything after the last "/". With no slash, lastIndexOf gives -1, so the whole URL
     * comes back. A URL ending in "/" gives an empty string.
     */
    private String getFileName(String url) {
        String apkName = null;
        try {
            apkName = url.substring(url.lastIndexOf("/") + 1, url.length());
        } catch (Exception e) {
            VLog.e(this.getClass(), "Cant extract apk name from url: " + url);
        }
        return apkName;
    }
}
