/*
 * Owns a single V2Ray core instance as static state. start rewrites the outbound config to turn on
 * per-outbound stats, runs the core, and then schedules a main-looper task that samples traffic
 * once a second. stop removes that task and stops the core. appendRow formats one row of the
 * sample text, and flush hands finished text to the registered TrafficCallback. callback and
 * statsLoop are assigned only after the core runs.
 */
package app.vpn.callback;

import android.os.Handler;
import android.os.Looper;

import app.log.Logger;
import app.net.TrafficMonitor;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Ref;
import libv2ray.V2RayPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 核心管理类: runs the V2Ray core for the service and samples its traffic once a second.
 */
public final class V2RayManager {
	public static V2RayPoint point = new V2RayPoint();
	public static long lastSampleTime;
	public static TrafficCallback callback;
	
	/**
	 * Bound to the main looper, so each sample runs on the UI thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Runnable statsLoop;
	
	/**
	 * Runs the core with the outbound config (stats turned on for every outbound) and starts the
	 * traffic samples. Returns false when the config is not valid JSON or the core fails to run.
	 */
	public static boolean start(TrafficCallback trafficCallback, String outboundConfig) {
		// The sampling task captures this list and gets one row per tag.
		final List<String> tags = new ArrayList<>();
		try {
			JSONObject config = new JSONObject(outboundConfig);
			JSONArray outbounds = config.getJSONArray("outbounds");
			// Every outbound but "direct" gets its own row; TrafficStatsTask samples direct by itself.
			for (int i = 0; i < outbounds.length(); i++) {
				String tag = outbounds.getJSONObject(i).optString("tag");
				if (!tag.isEmpty() && !"direct".equals(tag)) {
					tags.add(tag);
				}
			}
			// An empty stats object plus the system policy flags make the core count uplink and
			// downlink bytes per outbound, which gives the samples something to read.
			config.put("stats", new JSONObject());
			config.put("policy", new JSONObject().put("system", new JSONObject()
					.put("statsOutboundUplink", true).put("statsOutboundDownlink", true)));
			point.configureFileContent = config.toString();
			// A parse error or an exception from the core both land in the catch, so the caller
			// sees only false.
			point.runLoop();
		} catch (Exception e) {
			Logger.e("【V2Ray】 core failed: " + e);
			return false;
		}
		// Assigned only after the core runs, so a failed start does not replace the callback.
		callback = trafficCallback;
		lastSampleTime = System.currentTimeMillis();
		// A new BooleanRef is made on each start and is never shared with an earlier run's task.
		final TrafficStatsTask task = new TrafficStatsTask(tags, new Ref.BooleanRef());
		statsLoop = new Runnable() {
			@Override
			public void run() {
				task.accept(null);
				// The task re-posts itself after each sample, which keeps a one-second cadence
				// until stop removes it.
				handler.postDelayed(this, 1000);
			}
		};
		// The first sample also comes one second after start.
		handler.postDelayed(statsLoop, 1000);
		return true;
	}
	
	/**
	 * Each step checks its own state first, so stop may be called when nothing was started.
	 */
	public static void stop() {
		if (statsLoop != null) {
			handler.removeCallbacks(statsLoop);
			statsLoop = null;
		}
		if (point.isRunning()) {
			point.stopLoop();
		}
		callback = null;
	}
	
	public static boolean isRunning() {
		return point.isRunning();
	}
	
	/** One row: the tag's first six characters, tabs to line the columns up, then up and down speeds. */
	public static void appendRow(StringBuilder info, String tag, double up, double down) {
		if (tag == null) {
			tag = "no tag";
		}
		// At most the first six characters are kept; shorter tags stay whole.
		String tagPrefix = tag.substring(0, Math.min(tag.length(), 6));
		info.append(tagPrefix);
		// Tabs appended = (6 - length) / 2 rounded down, plus 1. For example, "proxy" (5) gets 1
		// tab, "ab" gets 3, "no tag" (6) gets 1, and an empty tag gets 4.
		for (int column = tagPrefix.length(); column <= 6 - Math.floorMod(6 - tagPrefix.length(), 2); column += 2) {
			info.append("\t");
		}
		// The casts drop fractions of a byte before formatting.
		info.append("•  ").append(TrafficMonitor.formatSpeed((long) up, false)).append("↑  ")
				.append(TrafficMonitor.formatSpeed((long) down, false)).append("↓\n");
	}
	
	/** Shows the rows through the service (its notification); the byte counts are not kept. */
	public static void flush(String text, long proxyBytes, long directBytes) {
		// Text is dropped when no callback is registered, as after stop.
		if (callback != null) {
			callback.report(text);
		}
	}
}
