package com.pelletia.inforsuite.util.platform;

/**
 * Credentials sent as JSON to fetch a token from the central server; the password is its MD5 hex.
 */
public class User {
    private String username;
    private String password;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
