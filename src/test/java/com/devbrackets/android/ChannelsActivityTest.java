/*
 * Robolectric tests of ChannelsActivity on a 960x540dp screen, each launched with the channel list
 * put in App beforehand. The saved CATEGORY and INDEX preferences choose the channel that plays at
 * start, and INDEX is written back when the activity stops. The main looper is stepped by hand
 * with idle() and later(), so the timed hiding of the list and the volume bar can be checked to
 * the millisecond. The list file holds News (3 channels), Sports (2) and Kids (2), in that order.
 */
package com.devbrackets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The channels screen, started as MainActivity starts it: with the portal's list in App. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class ChannelsActivityTest {
    /**
     * The same App the activity reads its list from, so launch() hands the list over the way
     * MainActivity does.
     */
    App app = (App) RuntimeEnvironment.getApplication();
    SharedPreferences sp = app.getSharedPreferences("CHANNELS_APP", Context.MODE_PRIVATE);
    /**
     * Robolectric keeps stream volumes in memory, so the tests set and read STREAM_MUSIC directly.
     */
    AudioManager am = app.getSystemService(AudioManager.class);
    ChannelsActivity activity;

    /**
     * The list is set before setup(), which runs onCreate through onResume, so it is in place when
     * the activity starts. The idle then runs the work the start posted.
     */
    ActivityController<ChannelsActivity> launch(String list) {
        app.setData(list);
        ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class).setup();
        activity = controller.get();
        idle();
        return controller;
    }

    ActivityController<ChannelsActivity> launch() throws Exception {
        return launch(new String(Files.readAllBytes(MainActivityTest.CHANNELS), "UTF-8"));
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by millis and runs whatever falls due, which is how the timed
     * hides are reached.
     */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The activity reacts to some keys on down (DPAD_CENTER, volume) and to others on up (MENU),
     * so a pair covers both. The focus check makes sure the key goes where a remote's would.
     */
    void press(int keyCode) {
        assertTrue(activity.recyclerViewChannels.isFocused());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * One finger moves straight from fromY to toY at column x, with event times 0, 10 and 20 ms.
     */
    void swipe(float x, float fromY, float toY) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /**
     * position is the index among the row views on screen. assertCategory checks that every row is
     * laid out, so here it equals the channel's place in the category.
     */
    String row(int position) {
        return ((TextView) activity.recyclerViewChannels.getChildAt(position).findViewById(com.EazyTv2.R.id.tvChannel)).getText().toString();
    }

    void assertPlaying(String category, String name, String note, String link) {
        assertEquals(category, activity.tvChCategory.getText().toString());
        assertEquals(name, activity.tvChannelName.getText().toString());
        assertEquals(note, activity.tvChannelNote.getText().toString());
        assertEquals(link, shadowOf(activity.emVideoView).getVideoURIString());
    }

    void assertCategory(String category, String firstRow, int rows) {
        assertEquals(category, activity.tvChCategory.getText().toString());
        assertEquals(rows, activity.recyclerViewChannels.getChildCount());
        assertEquals(firstRow, row(0));
    }

    /**
     * CATEGORY 1 with INDEX 1 is the second channel of the second category, Sports Two, which must
     * show as selected and playing. The categories must keep the file's order.
     */
    @Test
    public void screenShowsTheSavedCategoryAndPlaysTheSavedChannel() throws Exception {
        sp.edit().putInt("CATEGORY", 1).putInt("INDEX", 1).commit();
        launch();
        assertEquals(View.VISIBLE, activity.layoutChannels.getVisibility());
        assertEquals("[News, Sports, Kids]", activity.channelCategories.toString());
        assertCategory("Sports", "Sports One", 2);
        assertEquals("Sports Two", row(1));
        assertTrue(activity.recyclerViewChannels.getChildAt(1).isSelected());
        assertPlaying("Sports", "Sports Two", "Tennis", "http://portal.example/live/sports2.m3u8");
    }

    /**
     * INDEX 2 is past the end of Sports, which has two channels, and CATEGORY 3 is past the three
     * categories. Both fall back to the first channel of News.
     */
    @Test
    public void savedChannelThatIsGoneFallsBackToTheFirst() throws Exception {
        sp.edit().putInt("CATEGORY", 1).putInt("INDEX", 2).commit();
        launch();
        assertPlaying("News", "News One", "World news", "http://portal.example/live/news1.m3u8");
        sp.edit().putInt("CATEGORY", 3).putInt("INDEX", 0).commit();
        launch();
        assertPlaying("News", "News One", "World news", "http://portal.example/live/news1.m3u8");
    }

    @Test
    public void emptyBrokenOrMissingListShowsTheErrorAndKeysStillShowTheList() {
        // The three inputs are JSON with no channel arrays, a channel carrying only its name, and
        // no list at all. Each must toast the error, and MENU must still open the list.
        for (String list : new String[] {"{\"title\": \"none\"}", "{\"News\": [{\"chname\": \"News One\"}]}", null}) {
            ShadowToast.reset();
            launch(list);
            assertEquals("Error! Try again please.", ShadowToast.getTextOfLatestToast());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            assertEquals(View.VISIBLE, activity.layoutChannels.getVisibility());
        }
    }

    /**
     * Left from News wraps to Kids, and right goes back to News. On the D-pad, right reaches
     * Sports, and two more rights wrap through Kids to News.
     */
    @Test
    public void buttonsAndDpadChangeCategoryWrappingAtBothEnds() throws Exception {
        launch();
        activity.btnLeft.performClick();
        idle();
        assertCategory("Kids", "Kids One", 2);
        activity.btnRight.performClick();
        idle();
        assertCategory("News", "News One", 3);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertCategory("Sports", "Sports One", 2);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertCategory("News", "News One", 3);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertCategory("Kids", "Kids One", 2);
    }

    /**
     * A tap plays News Three. DOWN on the last row stays there, and UP moves to News Two. PREVIOUS
     * twice stops at News One without wrapping.
     */
    @Test
    public void tapKeysAndMediaKeysPickAChannelWithoutWrapping() throws Exception {
        ActivityController<ChannelsActivity> controller = launch();
        activity.recyclerViewChannels.getChildAt(2).performClick();
        idle();
        assertTrue(activity.recyclerViewChannels.getChildAt(2).isSelected());
        assertFalse(activity.recyclerViewChannels.getChildAt(0).isSelected());
        assertPlaying("News", "News Three", "Business", "http://portal.example/live/news3.m3u8");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying("News", "News Three", "Business", "http://portal.example/live/news3.m3u8");
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertPlaying("News", "News Two", "Local news", "http://portal.example/live/news2.m3u8");
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying("News", "News One", "World news", "http://portal.example/live/news1.m3u8");
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying("News", "News Two", "Local news", "http://portal.example/live/news2.m3u8");
        assertTrue(activity.recyclerViewChannels.getChildAt(1).isSelected());

        // Fires the prepared callback by hand, as if the stream were ready. A DPAD_CENTER down
        // must then raise lvCallCount by one.
        shadowOf(activity.emVideoView).getOnPreparedListener().onPrepared(null);
        int shown = activity.lvCallCount;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(shown + 1, activity.lvCallCount);
        // BACK finishes the activity, and stopping it saves INDEX 1, the last channel chosen.
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        assertEquals(1, sp.getInt("INDEX", -1));
    }

    @Test
    public void volumeKeysAndVerticalSwipeSetVolumeAndShowTheBarForOneSecond() throws Exception {
        launch();
        // Volume 5 plus one key gives 6 and shows llVol. The second key at 600 ms restarts the
        // one-second timer: the bar is still shown at 1200 ms, when the first timer would have
        // ended, and is hidden at 1600 ms.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        View bar = activity.findViewById(com.EazyTv2.R.id.llVol);
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        later(600);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        later(600);
        assertEquals(View.VISIBLE, bar.getVisibility());
        later(400);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Swiping up on the right tenth of the screen, from 80% to 20% of its height, must raise
        // the volume and show the bar for one second.
        swipe(width * 0.9f, height * 0.8f, height * 0.2f);
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
        assertEquals(View.VISIBLE, bar.getVisibility());
        later(1000);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void listHidesAfterPreparedAndShowsOnKeyOrTouchUntilTenSecondsLater() throws Exception {
        launch();
        // MENU shows the list first. After the prepared callback the video plays, and the list is
        // hidden within 5000 ms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(activity.emVideoView).getOnPreparedListener().onPrepared(null);
        assertTrue(activity.emVideoView.isPlaying());
        later(5000);
        assertEquals(View.INVISIBLE, activity.layoutChannels.getVisibility());

        // MENU shows the list again for ten seconds: it is visible at 9000 ms and hidden at 10000
        // ms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, activity.layoutChannels.getVisibility());
        later(9000);
        assertEquals(View.VISIBLE, activity.layoutChannels.getVisibility());
        later(1000);
        assertEquals(View.INVISIBLE, activity.layoutChannels.getVisibility());

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // A touch with no movement on the right side also shows the list for ten seconds.
        swipe(width * 0.9f, 100, 100);
        assertEquals(View.VISIBLE, activity.layoutChannels.getVisibility());
        later(10000);
        assertEquals(View.INVISIBLE, activity.layoutChannels.getVisibility());
    }

    @Test
    public void leavingSavesTheChannelAndTheNextStartRestoresIt() throws Exception {
        // Right moves to Sports, and the tap picks Sports Two. Pause and stop must toast "Channel
        // Saved!", and the next launch, reading the same preferences, plays it again.
        ActivityController<ChannelsActivity> controller = launch();
        activity.btnRight.performClick();
        idle();
        activity.recyclerViewChannels.getChildAt(1).performClick();
        idle();
        controller.pause().stop();
        assertEquals("Channel Saved!", ShadowToast.getTextOfLatestToast());
        launch();
        assertPlaying("Sports", "Sports Two", "Tennis", "http://portal.example/live/sports2.m3u8");
    }

    @Test
    public void myChannelsUsesHostOneBelowNineAndHostTwoFromNine() {
        // Channel 8 uses HOST_URL_1 and channel 9 uses HOST_URL_2. Channel 9's logo is
        // no_image.png.
        assertEquals(MyChannels.HOST_URL_1 + "live/USERNAME/PASSWORD/25.ts", MyChannels.getChannelURL(8));
        assertEquals(MyChannels.HOST_URL_2 + "live/USERNAME/PASSWORD/28.ts", MyChannels.getChannelURL(9));
        assertEquals(MyChannels.HOST_LOGO + "no_image.png", MyChannels.getChannelLogo(9));
    }
}
