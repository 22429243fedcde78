/*
 * Holds server-line data in plain fields with getters and setters and no logic. LineListBean
 * carries a message, a geo-IP map and a list of lines. LineData describes one line: its address,
 * port, TLS flag, nation, weight, display name, flag resource and measured ping. HotApplication
 * creates its built-in lines through the LineData setters and also deserializes a stored JSON list
 * into LineData objects, so the field names here must match that JSON.
 */
package com.aldenix.vpnproxy.bean;

import java.util.HashMap;
import java.util.List;

public class LineListBean {


    private String msg;
    private HashMap<String, String> geoIp;
    private List<LineData> lines;

    public HashMap<String, String> getGeoIp() {
        return geoIp;
    }

    public List<LineData> getLines() {
        return lines;
    }

    public String getMsg() {
        return msg;
    }

    public void setGeoIp(HashMap<String, String> geoIp) {
        this.geoIp = geoIp;
    }

    public void setLines(List<LineData> lines) {
        this.lines = lines;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    /**
     * Static, so Gson can create it without an enclosing LineListBean instance.
     */
    public static class LineData {
        private String line;// Tokyo-1
        private String host;
        private int port;
        private boolean tls;
        private String nation; // JP
        /**
         * The built-in lines use values from 5 down to 0.
         */
        private int weight; // 5
        private String nationName;
        /**
         * HotApplication fills this from LocationInfo.getFlag().
         */
        private int nationFlag; // raw id
        /**
         * The built-in lines never set this, so it stays 0 until setPing is called.
         */
        private long ping; // ping from ip

        public String getHost() {
            return host;
        }

        public String getLine() {
            return line;
        }

        public String getNation() {
            return nation;
        }

        public int getNationFlag() {
            return nationFlag;
        }

        public String getNationName() {
            return nationName;
        }

        public long getPing() {
            return ping;
        }

        public int getPort() {
            return port;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isTls() {
            return tls;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setLine(String line) {
            this.line = line;
        }

        public void setNation(String nation) {
            this.nation = nation;
        }

        public void setNationFlag(int nationFlag) {
            this.nationFlag = nationFlag;
        }

        public void setNationName(String nationName) {
            this.nationName = nationName;
        }

        public void setPing(long ping) {
            this.ping = ping;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setTls(boolean tls) {
            this.tls = tls;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }
    }

}
