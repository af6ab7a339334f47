/*
 * Immutable record of one credential and the path it was stored under; all three fields are set
 * once in the constructor, and only username and password have getters.
 */
package com.garmenix.hackenaiapp.autofillservice;

public class AutoFillEntry {
    private final String username;
    private final String password;
    private final String entryPath;

    public AutoFillEntry(String username, String password, String entryPath) {
        this.username = username;
        this.password = password;
        this.entryPath = entryPath;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
