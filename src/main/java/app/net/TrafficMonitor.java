/*
 * Measures device-wide upload and download rates in bytes per second and passes them to a
 * listener. TickHandler runs on its own HandlerThread: each message with what 1 calls sample() and
 * posts the next one a second later. Sampling therefore starts only when a caller sends what 1 to
 * handler, which the constructor does not do. sample() keeps the previous totals and time as
 * baselines. stop() ends the loop, takes a last sample and resets the baselines.
 */
package app.net;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Locale;

public class TrafficMonitor {

    public long lastTxBytes = -1 ;
    public long lastRxBytes = -1 ;
    public long lastSampleTime ;
    public int  mode ;
    public TickHandler handler ;

    public interface SpeedListener{
        void onSpeedChanged(double up , double down) ;
    }

    public SpeedListener listener ;

    public TrafficMonitor(int mode){
        HandlerThread thread = new HandlerThread("ParseThread");
        thread.start();
        this.handler = new TickHandler(thread.getLooper()) ;
        this.mode = mode ;
    }

    public class TickHandler extends Handler {

        public TickHandler(Looper looper){
            super(looper) ;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    sample();
                    // Posted after sample() returns, so the period is one second plus the sampling
                    // time; the loop ends only when stop() removes this message.
                    sendEmptyMessageDelayed(1,1000);
                    break ;
                default:
                    throw new IllegalArgumentException("Unknown what=" + msg.what);
            }
        }
    }

    /**
     * Synchronized with stop(), so stop() cannot clear the listener or the baselines while a
     * sample on the handler thread is half done.
     */
    public final synchronized void sample(){

        // Scaled by 1000 so the difference per millisecond below is bytes per second.
        long txBytes = TrafficStats.getTotalTxBytes() * 1000;

        long rxBytes = TrafficStats.getTotalRxBytes()  * 1000 ;

        // Example: totals up by 250,000 bytes over 1,000 ms give 250,000,000 / 1,000 = 250,000
        // B/s.
        long txSpeed = txBytes - lastTxBytes ;
        long rxSpeed = rxBytes - lastRxBytes ;

        double txs = 0 ;
        double rxs = 0 ;
        long now = SystemClock.elapsedRealtime()  ;
        long times = now - lastSampleTime ;
        // A baseline of -1 means there is no previous sample, as after construction or stop(), so
        // this sample reports 0 instead of a rate measured from zero.
        if(lastTxBytes >=0){
            txs = txSpeed * 1.0/ times ;
        }
        if(lastRxBytes >=0){
            rxs = rxSpeed * 1.0/ times ;
        }
        if(listener != null)
            listener.onSpeedChanged(txs,rxs);

        lastSampleTime = now ;

        // The baselines are updated after the listener call.
        lastRxBytes = rxBytes ;
        lastTxBytes = txBytes ;

    }

    public synchronized void stop(){
        handler.removeMessages(1);
        // The final sample gives the listener one last rate before the baselines return to -1 and
        // the listener is dropped.
        sample();
        lastRxBytes = -1;
        lastTxBytes = -1 ;
        this.listener = null ;  //主动赋为nul
    }

    /**
     * Steps by 1024, and bits are multiplied in before the thresholds: 1536 B/s gives "1.5 KB/s",
     * but with isBit it gives "12.0 Kb/s" (12288 / 1024).
     */
    public static String formatSpeed(double v,boolean isBit){
        if(isBit){
            v = v * 8 ;
        }
        if(v < 1024){
            return (String.format(Locale.getDefault(),!isBit?"%.1f B/s":"%.1f b/s", v));
        }else if(v < 1024 * 1024){
           return (String.format(Locale.getDefault(),!isBit?"%.1f KB/s":"%.1f Kb/s", v/1024));
        }else if(v < 1024 * 1024 * 1024){
            return (String.format(Locale.getDefault(),!isBit?"%.1f MB/s":"%.1f Mb/s", v/(1024 * 1024)));
        }else{
            return (String.format(Locale.getDefault(),!isBit?"%.2f GB/s":"%.2f Gb/s", v/(1024 * 1024 * 1024)));
        }
    }

}
