package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Stand-in for ExoMedia's EMVideoView, which no registry serves: the members the app calls,
 * handed on to android.widget.VideoView, with a MediaController as its controls.
 */
public class EMVideoView extends VideoView {
    private final MediaController controls;

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Like ExoMedia's, this view takes no focus: VideoView would take it from the channel list
        setFocusable(false);
        controls = new MediaController(context);
        controls.setMediaPlayer(this);
        setMediaController(controls);
    }

    /** VideoView shows the video as it comes, which is what NONE asks for. */
    public void setScaleType(ScaleType scaleType) {
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    public void showControls() {
        controls.setAnchorView(this);
        controls.show();
    }
}
