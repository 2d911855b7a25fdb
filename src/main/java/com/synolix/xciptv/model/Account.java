/*
 * Immutable value holding the three columns that AccountDatabase.getAccount reads, passed to the
 * constructor in host, username, password order.
 */
package com.synolix.xciptv.model;

/**
 * One stored account: the provider's server URL and the login, each as stored (URL-encoded where
 * it was saved that way; callers pass them through UrlEncoder.decode).
 */
public class Account {
    private final String host;
    private final String username;
    private final String password;

    /**
     * The arguments are kept as given, with no null check and no decoding.
     */
    public Account(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
