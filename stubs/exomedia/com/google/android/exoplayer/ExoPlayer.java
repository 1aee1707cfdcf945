package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1, which no registry serves: only the type that a field names.
 */
public interface ExoPlayer {
}
