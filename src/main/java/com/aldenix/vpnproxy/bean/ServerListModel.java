/*
 * Groups servers by country. Each ServerListModel holds a country's name, code and flag, plus a
 * list of City entries. Each City holds one server's city name, host, port, TLS flag, ping and
 * flag. Unlike the flat list in LineListBean, lines here sit under their country. The class holds
 * plain data with getters and setters and no logic.
 */
package com.aldenix.vpnproxy.bean;

import java.util.List;

public class ServerListModel {

    private String countryName;
    private String countryCode;
    private int flag;

    /**
     * Stays null until setCityList is called, so callers must set it before reading from it.
     */
    private List<City> cityList;

    public List<City> getCityList() {
        return cityList;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getFlag() {
        return flag;
    }

    public void setCityList(List<City> cityList) {
        this.cityList = cityList;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Static, so a City can be created without a ServerListModel instance.
     */
    public static class City {
        private String city;
        private String host;
        private int port;
        private boolean tls;
        /**
         * Stays 0 until setPing is called.
         */
        private long ping; // ping结果
        private int flag;

        public String getCity() {
            return city;
        }

        public int getFlag() {
            return flag;
        }

        public String getHost() {
            return host;
        }

        public long getPing() {
            return ping;
        }

        public int getPort() {
            return port;
        }

        /**
         * Named getTls, not isTls, so it differs from LineData.isTls.
         */
        public boolean getTls() {
            return tls;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public void setHost(String host) {
            this.host = host;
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
    }
}
