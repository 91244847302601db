/*
 * Sets a shared cap of 512 podcast channels.
 */
package com.daltavik.metapod;

class Limits {
    public static final int MAX_PODCAST_CHANNELS = 512;
}
