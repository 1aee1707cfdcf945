package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia's OnPreparedListener, which no registry serves.
 */
public interface OnPreparedListener {
    void onPrepared();
}
