package libv2ray;

/**
 * Plain stand-in for the V2Ray proxy core (libv2ray), which is not served and cannot run on the JVM.
 * It keeps the config and a running flag and proxies nothing, so its traffic counters stay 0.
 */
public class V2RayPoint {
    public String configureFileContent;
    private boolean running;

    public void runLoop() throws Exception {
        running = true;
    }

    public void stopLoop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Bytes moved through the outbound tag in the direction ("uplink"/"downlink") since the last query. */
    public long queryStats(String tag, String direction) {
        return 0;
    }
}
