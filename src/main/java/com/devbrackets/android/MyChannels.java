/*
 * Holds a fixed channel catalogue in three parallel arrays of 20 entries each, matched by index:
 * display name, stream path and logo id. getChannelURL joins a stream path to one of two stream
 * hosts chosen by position, and getChannelLogo builds a PNG address on the logo host.
 */
package com.devbrackets.android;

import android.util.Log;

public class MyChannels {
    /**
     * Positions 0 to 8 stream from HOST_URL_1 and positions 9 and above stream from HOST_URL_2.
     */
    public static String HOST_URL_1 = "http://203.0.113.80:9850/";
    public static String HOST_URL_2 = "http://203.0.113.121:9850/";
    public static String HOST_LOGO = "http://192.168.8.220:8000/stalker_portal/misc/logos/240/";

    public static String[] channelsName = {
            "CCTV 2",
            "CCTV 4A",
            "CCTV 10",
            "CCTV 11",
            "CCTV 12",
            "CCTV 15",
            "CCTV NEWS",
            "CCTV 9",
            "Le TV",
            "Truesport 6",
            "True Sport 7",
            "KBS World",
            "CCTV Truevisions",
            "CHIC Truevisions",
            "SRES Truevisions",
            "TSP2 Truevisions",
            "XZYT Truevisions",
            "MOVH Truevisions",
            "Cartoon Club Truevisions",
            "EXPLIFE Truevisions"
    };

    public static String[] channelsURL = {
            "live/USERNAME/PASSWORD/2.ts",
            "live/USERNAME/PASSWORD/4.ts",
            "live/USERNAME/PASSWORD/10.ts",
            "live/USERNAME/PASSWORD/11.ts",
            "live/USERNAME/PASSWORD/12.ts",
            "live/USERNAME/PASSWORD/16.ts",
            "live/USERNAME/PASSWORD/18.ts",
            "live/USERNAME/PASSWORD/19.ts",
            "live/USERNAME/PASSWORD/25.ts",
            "live/USERNAME/PASSWORD/28.ts",
            "live/USERNAME/PASSWORD/29.ts",
            "live/USERNAME/PASSWORD/30.ts",
            "live/USERNAME/PASSWORD/50.ts",
            "live/USERNAME/PASSWORD/51.ts",
            "live/USERNAME/PASSWORD/52.ts",
            "live/USERNAME/PASSWORD/53.ts",
            "live/USERNAME/PASSWORD/54.ts",
            "live/USERNAME/PASSWORD/55.ts",
            "live/USERNAME/PASSWORD/56.ts",
            "live/USERNAME/PASSWORD/58.ts"
    };

    /**
     * Positions 9 to 11 use no_image in place of a channel number.
     */
    public static String[] channelLogo= {
            "2",
            "4",
            "10",
            "11",
            "12",
            "16",
            "18",
            "19",
            "25",
            "no_image",
            "no_image",
            "no_image",
            "50",
            "51",
            "52",
            "53",
            "54",
            "55",
            "56",
            "58"
    };

    /**
     * For example, pos 8 gives HOST_URL_1 plus live/USERNAME/PASSWORD/25.ts, and pos 9 gives
     * HOST_URL_2 plus live/USERNAME/PASSWORD/28.ts. A pos outside 0 to 19 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getChannelURL(int pos) {
        String URL;

        if (pos < 9) {
            URL = HOST_URL_1 + channelsURL[pos];
        } else {
            Log.e("MyApp", "getChannelURL: " + HOST_URL_2 + channelsURL[pos]);
            URL = HOST_URL_2 + channelsURL[pos];
        }

        return URL;
    }

    /**
     * For example, pos 0 gives HOST_LOGO plus "2.png", and pos 9 gives HOST_LOGO plus
     * "no_image.png".
     */
    public static String getChannelLogo(int pos) {
        return HOST_LOGO + channelLogo[pos] + ".png";
    }
}
