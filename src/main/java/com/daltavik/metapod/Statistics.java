/*
 * Checks a data-usage type code: addDataUsage returns true when the type is one of the three
 * STATS_ constants, 0 to 2, and false for anything else, so a type of 3 or -1 gives false.
 */
package com.daltavik.metapod;

class Statistics {

    public static final int STATS_IMAGE_DOWNLOAD = 0;
    public static final int STATS_EPISODE_DOWNLOAD = 1;
    public static final int STATS_RSS_DOWNLOAD = 2;

    public static boolean addDataUsage(int totalBytesReceived, long elapsedTime, long timestamp, int type) {

        boolean status = true;
        switch (type) {
            case STATS_IMAGE_DOWNLOAD:
            case STATS_EPISODE_DOWNLOAD:
            case STATS_RSS_DOWNLOAD:
                break;
            default:   // invalid type
                status = false;
                break;
        }

        return status;
    }
}
