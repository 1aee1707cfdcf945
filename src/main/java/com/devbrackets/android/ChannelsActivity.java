/*
 * Plays video channels full screen from a category-keyed JSON catalogue held by App, with an
 * overlay list for picking channels and switching categories. onCreate sets up the window and
 * volume views, then getChannelsData parses the catalogue into parallel per-category lists, and
 * proceedNow restores the last saved channel and starts it through passData. CustomAdapterChannels
 * calls back into passData, changeCategory, showContent and finishApp, and playback begins in
 * onPrepared once the video view has loaded the URL. Volume keys and vertical swipes change the
 * music stream volume, and onStop stores the playing category and channel for the next launch.
 */
package com.devbrackets.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.EazyTv2.R;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.google.android.exoplayer.ExoPlayer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsActivity extends Activity implements OnPreparedListener, CustomAdapterChannels.PassChannelsData {

    EMVideoView emVideoView;
    private String TAG = "MyApp";

    ExoPlayer player;
    TextView tvChannelName, tvChannelNote, tvChCategory;
    ImageView ivChannelLogo;
    LinearLayout layoutChannels;
    public RecyclerView recyclerViewChannels;

    ImageButton btnLeft, btnRight;
    /**
     * Scratch lists for the category being parsed; each new set is appended to the matching list
     * below, so after parsing they hold the last category's channels.
     */
    public ArrayList<String> channelsName, channelsNote, channelsLogo, channelsUrl, channelsUA;
    /**
     * Five parallel lists indexed by category position in channelCategories; within one category
     * the same channel index selects the name, note, logo, URL and chenable value.
     */
    ArrayList<ArrayList<String>> channelsNamesLists = new ArrayList<>(),
            channelsNotesLists = new ArrayList<>(),
            channelsLogosLists = new ArrayList<>(),
            channelsURLsLists = new ArrayList<>(),
            channelsUALists = new ArrayList<>();
    public ArrayList<String> channelCategories = new ArrayList<>();
    CustomAdapterChannels adapterChannels;

    /**
     * categIndex is the category shown in the list and channelIndex the channel last given to
     * passData; both are restored from preferences in proceedNow.
     */
    int categIndex = 0, channelIndex = 0;
    // Category of the playing channel; categIndex moves on as the user browses the categories
    int playingCategIndex = 0;

    SharedPreferences sp;
    SharedPreferences.Editor spEdit;

    private LinearLayout layoutVol;
    private ProgressBar progressBarVolume;
    private int mScreenWidth, mScreenHeight;
    private AudioManager am;
    /**
     * vol is the swipe's starting volume, and -1 while no swipe is in progress; maxV is the
     * stream's top step and also the progress bar maximum.
     */
    private int vol = -1, maxV;

    /**
     * Counts pending hide callbacks for the channel list, so only the last one scheduled hides it.
     */
    int lvCallCount = 0;
    GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Hide status bar and set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Content is set only after the window feature and flags, since requestWindowFeature must
        // be called before content is added.
        setContentView(R.layout.activity_channels);

        //Set screen parameters
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        layoutVol = findViewById(R.id.llVol);
        progressBarVolume = findViewById(R.id.pbVol);

        emVideoView = findViewById(R.id.video_view);

        gestureDetector = new GestureDetectorCompat(this, new MyGestureDetector());
        gestureDetector.setIsLongpressEnabled(true);

        am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        maxV = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        progressBarVolume.setMax(maxV);
        progressBarVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));

        //current saved position
        sp = getSharedPreferences("CHANNELS_APP", MODE_PRIVATE);
        spEdit = sp.edit();

        App myApp = (App) getApplicationContext();

        // getChannelsData runs synchronously and ends by calling proceedNow, so the overlay views
        // are found before onCreate returns.
        getChannelsData(String.valueOf(myApp.getData()));
    }

    /**
     * Every top-level key whose name does not contain "title" becomes a category, in the order the
     * JSON object iterates its keys. A channel entry missing any of the five fields throws
     * JSONException, which ends the whole parse and drops the categories, so proceedNow only
     * shows the error.
     */
    public void getChannelsData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String name = iter.next();
                // Any key containing title, such as one named subtitle, is skipped rather than
                // made a category.
                if (!name.contains("title")) {
                    channelCategories.add(name);
                    JSONArray jArr = jsonObject.getJSONArray(name);

                    // Fresh lists for each category, so earlier categories keep their own entries.
                    channelsName = new ArrayList<>();
                    channelsNote = new ArrayList<>();
                    channelsLogo = new ArrayList<>();
                    channelsUrl = new ArrayList<>();
                    channelsUA = new ArrayList<>();

                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);

                        channelsName.add(jObj.getString("chname"));
                        channelsNote.add(jObj.getString("chnote"));
                        channelsLogo.add(jObj.getString("chlogo"));
                        channelsUrl.add(jObj.getString("chlink"));
                        channelsUA.add(jObj.getString("chenable"));
                    }
                    channelsNamesLists.add(channelsName);
                    channelsNotesLists.add(channelsNote);
                    channelsLogosLists.add(channelsLogo);
                    channelsURLsLists.add(channelsUrl);
                    channelsUALists.add(channelsUA);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            channelCategories.clear();
        }
        proceedNow();
    }

    private void proceedNow() {
        layoutChannels = findViewById(R.id.layout_channels);
        layoutChannels.setVisibility(View.VISIBLE);

        tvChCategory = findViewById(R.id.tvChannelCategory);
        btnLeft = findViewById(R.id.btnChannelBack);
        btnRight = findViewById(R.id.btnChannelForward);

        ivChannelLogo = findViewById(R.id.ivIcon);
        tvChannelName = findViewById(R.id.tvChannelName);
        tvChannelNote = findViewById(R.id.tvChannelNote);

        recyclerViewChannels = findViewById(R.id.recyclerView);
        recyclerViewChannels.setLayoutManager(new LinearLayoutManager(this));

        // An empty catalogue makes channelCategories.get(0) throw below, which the catch turns
        // into a toast without starting playback.
        try {
            channelIndex = sp.getInt("INDEX", 0);
            categIndex = sp.getInt("CATEGORY", 0);
            // Reset to the first channel when the saved position is no longer valid
            if (channelCategories.size() > categIndex) {
                // Saved category 2 holding 5 channels with saved index 7: 5 <= 7, so both reset to
                // the first channel of the first category.
                if (channelsNamesLists.get(categIndex).size() <= channelIndex) {
                    channelIndex = 0;
                    categIndex = 0;
                }
            } else {
                channelIndex = 0;
                categIndex = 0;
            }

            tvChCategory.setText(channelCategories.get(categIndex));

            // The index constructor pre-highlights the restored row without triggering passData,
            // which is called directly afterwards to start playback.
            adapterChannels = new CustomAdapterChannels(ChannelsActivity.this, channelIndex,
                    channelsNamesLists.get(categIndex),
                    channelsNotesLists.get(categIndex),
                    channelsLogosLists.get(categIndex),
                    channelsURLsLists.get(categIndex),
                    ChannelsActivity.this
            );
            recyclerViewChannels.setAdapter(adapterChannels);
            passData(channelIndex);
        } catch (IndexOutOfBoundsException e) {
            Toast.makeText(ChannelsActivity.this, "Error! Try again please.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds drags to MyGestureDetector; on ACTION_UP vol goes back to -1 so the next swipe
        // reads the current volume as its new baseline.
        this.gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            vol = -1;
            hideVolumeLayout();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyUp: "+keyCode );
        // Releasing a volume key schedules the volume bar to hide, any other key reveals the
        // channel list, and true is returned for every key.
        if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
            hideVolumeLayout();
        } else {
            showListView();
        }
        return true;
    }

    private int volBtnClickCount = 0;
    /**
     * Debounced hide: each call adds one pending callback, and only the callback that brings the
     * count back to zero hides the bar. Three presses 0.3 s apart give a count of 3; the first two
     * callbacks drop it to 2 and 1, and the bar hides one second after the last press.
     */
    private void hideVolumeLayout() {
        volBtnClickCount++;
        layoutVol.postDelayed(new Runnable() {
            @Override
            public void run() {
                volBtnClickCount--;
                if (volBtnClickCount==0) layoutVol.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Volume keys are handled here so the in-app bar shows; flag 0 keeps the system volume UI
        // hidden, and returning true stops the default handling from changing the volume again.
        int curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            layoutVol.setVisibility(View.VISIBLE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, curVol + 1, 0);
            progressBarVolume.setProgress(curVol + 1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            layoutVol.setVisibility(View.VISIBLE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, curVol - 1, 0);
            progressBarVolume.setProgress(curVol - 1);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void setupVideoView(String cURL, String cLogo, String cName, String cNote, String ua) {

        tvChannelName.setText(cName);
        tvChannelNote.setText(cNote);

        Picasso.with(this).load(cLogo).into(ivChannelLogo);

        // Returning false leaves the touch to the video view after the list is revealed.
        emVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showListView();
                return false;
            }
        });
        emVideoView.setScaleType(ScaleType.NONE);
        // Registering this activity means onPrepared starts playback once the new URI is ready;
        // setVideoURI comes last so the listener is in place first.
        emVideoView.setOnPreparedListener(this);

        emVideoView.setVideoURI(Uri.parse(cURL));
    }

    void showListView() {
        layoutChannels.setVisibility(View.VISIBLE);
        emVideoView.showControls();
        // The hide is scheduled only while playing, so before playback starts the list stays up;
        // each call pushes the hide back to ten seconds after the latest call.
        if (emVideoView.isPlaying()) {
            lvCallCount++;
            layoutChannels.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lvCallCount--;
                    if (lvCallCount == 0) layoutChannels.setVisibility(View.INVISIBLE);
                }
            }, 10000);
        }
    }

    @Override
    public void onPrepared() {
        // This hide ignores lvCallCount, so five seconds after each prepare the list hides even if
        // showListView ran moments before.
        layoutChannels.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutChannels.setVisibility(View.INVISIBLE);
            }
        }, 5000);
        emVideoView.start();
    }

    public void goLeft(View v) {
        changeCategory(-1, "left");
    }

    public void goRight(View v) {
        changeCategory(+1, "right");
    }

    @Override
    public boolean changeCategory(int step, String direction) {
        boolean ret = false;

        // Wraps only in the matching direction: with 4 categories, right from 3 gives 4, which
        // becomes 0, and left from 0 gives -1, which becomes 3. With no categories neither value
        // lands in range, so nothing changes and false is returned.
        int nextIndex = categIndex + step;

        if (nextIndex == channelCategories.size() && direction.equals("right")) nextIndex = 0;
        if (nextIndex == -1 && direction.equals("left")) nextIndex = channelCategories.size() - 1;


        if (nextIndex >= 0 && nextIndex < channelCategories.size()) {
            ret = true;
            categIndex = nextIndex;
            tvChCategory.setText(channelCategories.get(categIndex));

            // The constructor without an index highlights row 0 with play off, so browsing to a
            // category does not change what is playing until a row is picked; playingCategIndex
            // keeps the old category until then.
            adapterChannels = new CustomAdapterChannels(ChannelsActivity.this,
                    channelsNamesLists.get(categIndex),
                    channelsNotesLists.get(categIndex),
                    channelsLogosLists.get(categIndex),
                    channelsURLsLists.get(categIndex),
                    ChannelsActivity.this
            );
            recyclerViewChannels.setAdapter(adapterChannels);
            recyclerViewChannels.invalidate();
        }

        return ret;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playing category is saved rather than the browsed one, so CATEGORY and INDEX
        // describe the same channel; commit writes synchronously before the toast.
        spEdit.putInt("CATEGORY", playingCategIndex);
        spEdit.putInt("INDEX", channelIndex);
        spEdit.commit();
        Toast.makeText(this, "Channel Saved!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishApp() {
        finish();
    }

    @Override
    public void passData(int cIndex) {
        try {
            Log.e(TAG, "passData: " + cIndex);
            // Called by the adapter when the selected row is bound with play on, and by
            // proceedNow; the index is looked up in the category now displayed, which becomes the
            // playing one.
            channelIndex = cIndex;
            playingCategIndex = categIndex;
            setupVideoView(channelsURLsLists.get(categIndex).get(cIndex),
                    channelsLogosLists.get(categIndex).get(cIndex),
                    channelsNamesLists.get(categIndex).get(cIndex),
                    channelsNotesLists.get(categIndex).get(cIndex),
                    channelsUALists.get(categIndex).get(cIndex));
        } catch (IndexOutOfBoundsException e) {
            Toast.makeText(ChannelsActivity.this, "Error! Try again please.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showContent() {
        showListView();
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        private String TAG = "MyApp";

        /**
         * Pixels of movement needed before a drag counts as a swipe.
         */
        private static final int SWIPE_THRESHOLD = 10;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Deltas are measured from the gesture's first down event, not from the last scroll
            // step, so the whole drag is mapped onto volume from the baseline taken at the first
            // qualifying step.
            float deltaY = e2.getY() - e1.getY();
            float deltaX = e2.getX() - e1.getX();
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (Math.abs(deltaX) > SWIPE_THRESHOLD) {
                }
            } else {
                // Vertical swipe adjusts the music stream volume
                if (Math.abs(deltaY) > SWIPE_THRESHOLD) {
                    layoutVol.setVisibility(View.VISIBLE);
                    if (vol == -1) {
                        vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (vol < 0) vol = 0;
                    }
                    // A drag the full screen height spans the whole volume range, and upward is
                    // louder: with maxV 15, a 1920-pixel screen and a 640-pixel upward drag,
                    // percent is -5, and from a baseline of 4 the index is 9, then clamped to
                    // 0..maxV.
                    float percent = ((deltaY / mScreenHeight) * maxV);
                    int index = Math.round(-percent + vol);
                    if (index > maxV) index = maxV;
                    else if (index < 0) index = 0;
                    progressBarVolume.setProgress(index);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
                }
            }
            return false;
        }
    }
}
