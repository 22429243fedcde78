/*
 * Streams an OkHttp response body to a file under savePath in 2048-byte chunks and reports either
 * the saved file or the error to the DownloadListener. After each chunk it checks the
 * SpeedTestClient's cancelled flag and the 20-second budget measured from startTime, so a download
 * stops within one chunk of either condition. The listener is called on whatever thread OkHttp
 * runs this callback on.
 */
package app.net;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * @desc 下载文件回调
 */
public class DownloadCallback implements Callback {
    public final SpeedTestClient client;
    public final SpeedTestClient.DownloadListener listener;
    public final String savePath;
    public final String fileName;
    /**
     * Compared with System.currentTimeMillis(): if startTime is 1,000 and the check runs at
     * 21,001, the difference is 20,001, which is over 20,000, so the stream is closed.
     */
    public final long startTime;



    /**
     * startTime is the clock value the 20 s limit in onResponse is measured from.
     */
    public DownloadCallback(SpeedTestClient client, SpeedTestClient.DownloadListener listener, String savePath, String fileName,long startTime) {
        this.client = client;
        this.listener = listener;
        this.savePath = savePath;
        this.fileName = fileName;
        this.startTime = startTime;
    }

    /**
     * Called when the request fails before any response arrives, so no file is created on this
     * path.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        // 下载失败
        listener.onDownloadFailed(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        // 储存下载文件的目录
        File dir = new File(savePath);
        // If the directory cannot be created, the FileOutputStream below throws and the catch
        // reports the error through onDownloadFailed.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        try {
            is = response.body().byteStream();
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                Log.i("SpeedTest","onDownloading:..............................文件下载中................................");

                // Closing the stream on timeout or cancel makes the next write fail and ends the download
                if (System.currentTimeMillis() - startTime > 20*1000 || client.cancelled){
                    fos.close();
                }

            }
            // If the body ends just after a timeout close, the loop exits normally and
            // onDownloadSuccess receives the part written so far.
            fos.flush();
            // 下载完成
            listener.onDownloadSuccess(file);
        } catch (Exception e) {
            listener.onDownloadFailed(e);
        } finally {
            // Both streams are closed here on success and on failure, and close errors are
            // ignored; closing fos a second time after a timeout close has no further effect.
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }

    }
}
