/*
 * Declares an empty configuration class with no fields or methods.
 */
package app.main.core.vpn.config;

public class ProxyConfig {
}
