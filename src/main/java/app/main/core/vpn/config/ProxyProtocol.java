/*
 * Lists proxy protocols, each given a numeric code and URI scheme prefix.
 */
package app.main.core.vpn.config;

public enum ProxyProtocol {
    VMESS(1, "vmess://"),
    CUSTOM(2, ""),
    SHADOWSOCKS(3, "ss://"),
    SOCKS(4, "socks://"),
    VLESS(5, "vless://"),
    TROJAN(6, "trojan://");

    ProxyProtocol(int value, String schema) {
    }
}
