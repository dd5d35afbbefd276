/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.session;

import com.ibm.phpj.xapi.ConfigurationService;

/** The session.* settings of php.ini. */
public class SessionConfiguration {
    private final ConfigurationService config;

    public SessionConfiguration(ConfigurationService config) {
        this.config = config;
    }

    public String getCookiePath() {
        return config.getSetting("session.cookie_path", "/");
    }

    public boolean getCookieSecure() {
        return config.isOn("session.cookie_secure");
    }

    public String getCookieDomain() {
        return config.getSetting("session.cookie_domain", null);
    }

    public boolean getCookieHttpOnly() {
        return config.isOn("session.cookie_httponly");
    }

    public int getCookieLifeTime() {
        return Integer.parseInt(config.getSetting("session.cookie_lifetime", "0"));
    }
}
