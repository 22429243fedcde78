/*
 * Holds one lazily built OkHttpClient with 60-second timeouts and a 10 MB response cache, shared
 * by a blocking GET helper and an asynchronous JSON POST helper.
 */
package app.net;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {

	public static OkHttpClient client;

	public static String get(String url)
			throws Exception {

		client = getClient();

		Request request = new Request.Builder().get()

				.url(url)

				.build();

		// execute() blocks until the response arrives, so get must be called off the main thread.
		Response response = client.newCall(request).execute();           //得到Response 对象

		if (response.isSuccessful()) {

			// string() reads the whole body and closes the response; any non-2xx response returns
			// null instead.
			return response.body().string();

		} else {

			response.close();
			return null;

		}
	}

	public static void postJson(String postUrl, String json, String sign, String timestamp, Callback callback) {

		final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		client = getClient();

		RequestBody body = RequestBody.create(JSON, json);
		// Besides Content-Type, one header is added whose name is the sign argument and whose
		// value is timestamp.
		Request request = new Request.Builder()

				.url(postUrl)

				.post(body)
				.addHeader("Content-Type", "application/json; charset=UTF-8")
				.addHeader(sign, timestamp)
				.build();

		Call call = client.newCall(request);
		// enqueue returns at once, and OkHttp delivers the result to callback on its dispatcher
		// thread.
		call.enqueue(callback);
	}

	public static OkHttpClient getClient() {
		if (client == null) {
			synchronized (HttpUtils.class) {
				if (client == null) {
					//设置Http缓存
					File cacheDirectory = new File(Environment.getExternalStorageDirectory(), "cache");
					// 10 * 1024 * 1024 = 10,485,760 bytes of cache, kept in a cache folder under
					// external storage.
					client = new OkHttpClient.Builder()

							.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)

							.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)

							.readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
							.cache(new Cache(cacheDirectory.getAbsoluteFile(), 10 * 1024 * 1024))
							.build();
				}
			}
		}
		return client;
	}

}
