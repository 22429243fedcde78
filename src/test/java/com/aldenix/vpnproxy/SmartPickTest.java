package com.aldenix.vpnproxy;

import static com.aldenix.vpnproxy.ServerDataTest.PICKED;
import static com.aldenix.vpnproxy.ServerDataTest.await;
import static com.aldenix.vpnproxy.ServerDataTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.analytics.ServerManager;
import app.net.AppConfig;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.bean.LineListBean;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import location.LocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The smart pick over lines on 127.0.0.1, some with a listening socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPickTest {

    @Test
    public void picksAnsweringJpLineElseUsElseReportsPingTooLong() throws Exception {
        // Start-up's own pick: the local server answers on its lines' ports, and a JP line wins.
        await(() -> count(PICKED) > 0);
        // The logged pick must read host|port 18001 to 18004|Japan|JP|a Tokyo or Osaka line|a ping
        // above zero.
        assertTrue(ShadowLog.getLogsForTag("HotV").stream().anyMatch(l -> l.msg.matches(
                PICKED + " 127\\.0\\.0\\.1\\|1800[1-4]\\|Japan\\|JP\\|(Tokyo|Osaka)-\\d\\|[1-9]\\d*")));
        // Opened and closed at once, so connections to it are refused.
        int down = closedPort();
        int usPort;
        // The three sockets listen only until the block ends. After it, usPort refuses connections
        // too, which the last case relies on.
        try (ServerSocket kr = open(); ServerSocket us = open(); ServerSocket jp = open()) {
            usPort = us.getLocalPort();
            // Only the second JP line answers; it wins over the KR and US lines that answer too.
            pick(line("Seoul-1", "KR", kr.getLocalPort(), false), line("LosAngeles-1", "US", usPort, false),
                    line("Tokyo-1", "JP", down, false), line("Tokyo-2", "JP", jp.getLocalPort(), true));
            assertCurrent("Tokyo-2", "JP", jp.getLocalPort(), true);
            // No JP line answers: the US one.
            pick(line("Tokyo-1", "JP", down, false), line("Seoul-1", "KR", kr.getLocalPort(), false),
                    line("LosAngeles-1", "US", usPort, false));
            assertCurrent("LosAngeles-1", "US", usPort, false);
        }
        // None answers: reported, and the current server stays.
        long reports = count("exception_collect");
        // Neither port answers now. The pick logs one exception_collect and keeps LosAngeles-1 as
        // current, but leaves ping at 0, no outbound config and no open sockets.
        pick(line("Tokyo-1", "JP", down, false), line("LosAngeles-1", "US", usPort, false));
        assertEquals(reports + 1, count("exception_collect"));
        assertEquals("LosAngeles-1", AppConfig.line);
        assertEquals(0, AppConfig.ping);
        assertNull(NetworkUtils.outboundConfig);
        assertTrue(NetworkUtils.openSockets.isEmpty());
    }

    static LineListBean.LineData line(String name, String nation, int port, boolean tls) {
        LineListBean.LineData ld = new LineListBean.LineData();
        ld.setLine(name);
        ld.setNation(nation);
        // The nation name comes from the same LocationInfo call that assertCurrent uses, so the
        // two always agree.
        ld.setNationName(LocationInfo.of(HotApplication.instance, 10, nation).name);
        ld.setHost("127.0.0.1");
        ld.setPort(port);
        ld.setTls(tls);
        return ld;
    }

    private static void pick(LineListBean.LineData... lines) {
        long picks = count(PICKED);
        NetworkUtils.outboundConfig = null;
        AppConfig.lines = List.of(lines);
        ServerManager.getInstance().selectSmartServer(null);
        await(() -> count(PICKED) > picks);
    }

    private static void assertCurrent(String line, String nation, int port, boolean tls) {
        assertEquals(line, AppConfig.line);
        assertEquals("127.0.0.1", AppConfig.host);
        assertEquals(port, AppConfig.port);
        assertEquals(nation, AppConfig.nation);
        assertEquals(LocationInfo.of(HotApplication.instance, 10, nation).name, AppConfig.nationName);
        assertEquals(tls, AppConfig.tls);
        // A ping above zero shows that the chosen line really answered.
        assertTrue(AppConfig.ping > 0);
        assertTrue(NetworkUtils.outboundConfig.contains("\"port\":" + port));
        // The outbound JSON must carry the port, and a TLS security setting exactly when the line
        // uses TLS.
        assertEquals(tls, NetworkUtils.outboundConfig.contains("\"security\":\"tls\""));
    }

    private static ServerSocket open() throws Exception {
        // Port 0 lets the system choose a free port on loopback, with a backlog of 50.
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    private static int closedPort() throws Exception {
        try (ServerSocket s = open()) {
            return s.getLocalPort();
        }
    }
}
