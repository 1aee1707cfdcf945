package com.devbrackets.android.exomedia.core.video.scale;

/**
 * Stand-in for ExoMedia's ScaleType, which no registry serves: NONE, the video as it comes.
 */
public enum ScaleType {
    NONE
}
