package com.devbrackets.android;

import android.app.Application;

/**
 * Holds the channel list (the portal's JSON) from the login screen to the channels screen.
 */
public class App extends Application {
    private String data;

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
