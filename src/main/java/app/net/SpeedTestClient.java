/*
 * Lazily created holder of an OkHttpClient with 30-second timeouts and connection retry, plus a
 * cancelled flag that DownloadCallback reads after each chunk to stop a download.
 */
package app.net;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class SpeedTestClient {

    public static SpeedTestClient instance;
    public final OkHttpClient client;
    /**
     * Starts false. Once set to true, every later download also stops after its first chunk until
     * the flag is set back to false.
     */
    public boolean cancelled = false;
    public interface DownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);
    }
    public SpeedTestClient() {
        client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .connectTimeout(30, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(30, TimeUnit.SECONDS)//设置写的超时时间
                .build();
    }

    public static SpeedTestClient getInstance() {
        if (instance == null) {
            instance = new SpeedTestClient();
        }
        return instance;
    }

}
