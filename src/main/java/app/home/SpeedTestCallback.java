/*
 * Ends a speed test whether the download succeeds or fails. Both paths stop the tester, then on
 * the UI thread re-enable the start button, show a toast, and display the average speed and the
 * ping time.
 */
package app.home;

import android.util.Log;
import android.widget.Toast;

import app.net.SpeedTestClient;
import app.net.TrafficMonitor;

import com.aldenix.vpnproxy.ui.SpeedTestActivty;

import java.io.File;

public class SpeedTestCallback implements SpeedTestClient.DownloadListener {
    public final SpeedTestActivty activity;

    public SpeedTestCallback(SpeedTestActivty activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadSuccess(File testFile) {
        // The tester is stopped on the calling thread before the UI update is posted.
        activity.speedTester.stop();
        Log.i("SpeedTest", "===onDownloadSuccess:....... ..................文件下载成功..............................");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startButton.setEnabled(true);
                Toast.makeText(activity, "Speed test is over!", Toast.LENGTH_SHORT).show();
                // The average speed is the summed samples divided by their count. For example,
                // totalSpeed 3000 over sampleCount 3 formats 1000.
                String userBandwidthed = TrafficMonitor.formatSpeed(activity.totalSpeed / activity.sampleCount, false);
                // The measured ping is shown with an ms suffix.
                String ping = activity.pingTime + "ms";
                activity.unitText.setText(userBandwidthed);
                activity.speedValueText.setText(ping);
            }
        });
    }

    @Override
    public void onDownloadFailed(Exception e) {
        activity.speedTester.stop();
        Log.e("SpeedTest", "===onDownloadFailed:..........................下载文件失败...............................");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startButton.setEnabled(true);
                Toast.makeText(activity, "Speed test is over!", Toast.LENGTH_SHORT).show();
                String userBandwidthed = TrafficMonitor.formatSpeed(activity.totalSpeed / activity.sampleCount, false);
                String ping = activity.pingTime + "ms";
                activity.unitText.setText(userBandwidthed);
                activity.speedValueText.setText(ping);
            }
        });
    }
}
