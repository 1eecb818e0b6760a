/*
 * Drives MainActivity under Robolectric through its own views: each test launches it with
 * LaunchApp.launch, then taps, touches the hurdy-gurdy or presses back, and runs the main looper
 * forward so delayed work (screen transitions, preview progress, logged ads) has run before
 * asserting. Helpers read state from views, shadows and, by reflection, the activity's private
 * players and sound pool. Ads and stats are checked only through their log entries.
 */
package com.jallevan.hurdygurdy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can step the activity through pause, stop and destroy; set afresh before each
     * test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = LaunchApp.launch();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        // idle() runs only tasks already due, so a transition posted with a delay is still pending
        // after a tap.
        shadowOf(getMainLooper()).idle();
    }

    private void wait(int ms) {
        // Advances the looper clock by ms, running every task that falls due on the way; 1000 ms
        // clears a 300 ms transition.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int progress(int id) {
        return ((ProgressBar) view(id)).getProgress();
    }

    private int icon(int id) {
        // Compares drawables by the resource id they were created from, so an icon can be matched
        // against a mipmap id.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private MediaPlayer player(String name) {
        // Reads a private field of the activity by name; the names used here (music1 to music3,
        // sp) must match its fields.
        return ReflectionHelpers.getField(activity, name);
    }

    private long adLogs(String tag) {
        // Only messages containing "an ad" count, so the stats request line SendStat logs at
        // launch is left out.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains("an ad")).count();
    }

    /** Start, its transition run to its end. */
    private void openChoice() {
        tap(R.id.button1_start);
        wait(1000);
    }

    /** The choose control, its transition run to its end. */
    private void choose() {
        // Calls the layout's click handler directly, passing the choose_game view as the clicked
        // view.
        activity.hurdyChoose(view(R.id.choose_game));
        wait(1000);
    }

    /** A touch on hurdygurdy at the given clock angle about the handle's centre. */
    private void touch(int action, int degrees) {
        View handle = view(R.id.hurdygurdy_handle);
        // The point lies on a circle a third of the handle's height from its centre.
        double radius = handle.getHeight() / 3.0, radian = Math.toRadians(degrees);
        // Angle 0 is straight up (x = w/2, y = h/2 - r) and 90 is to the right (x = w/2 + r, y =
        // h/2), so angles grow clockwise on screen.
        MotionEvent event = MotionEvent.obtain(0, 0, action, (float) (handle.getWidth() / 2 + radius * Math.sin(radian)),
                (float) (handle.getHeight() / 2 - radius * Math.cos(radian)), 0);
        // The listener belongs to hurdygurdy but the coordinates are computed from the handle's
        // size, so both views must share a frame for the angles to hold.
        shadowOf(view(R.id.hurdygurdy)).getOnTouchListener().onTouch(view(R.id.hurdygurdy), event);
    }

    /** Drags in 10 degree steps; a note sounds at 40k+5 once 40k-15 has re-armed it. */
    private void turn(int from, int to) {
        // Needs to - from to be a multiple of 10, or d never equals to; turn(5, 45) moves through
        // 5, 15, 25 and 35 before the final 45.
        for (int d = from; d != to; d += Integer.signum(to - from) * 10) {
            touch(MotionEvent.ACTION_MOVE, d);
        }
        touch(MotionEvent.ACTION_MOVE, to);
    }

    @Test
    public void startShowsTheMenuFullScreenWithButtonsSizedFromTheirImages() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(null, activity.getSupportActionBar());
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.choose_game).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.inner).getVisibility());
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        // Buttons take 60% of the display width and keep their image's aspect ratio; a 320 px wide
        // display gives 192, so heights of 64 and 48.
        int width = activity.getResources().getDisplayMetrics().widthPixels * 6 / 10;
        // button11 is 240 x 80 and button21 240 x 60.
        assertEquals(width, view(R.id.button1_start).getWidth());
        assertEquals(width / 3, view(R.id.button1_start).getHeight());
        assertEquals(width, view(R.id.button2_start).getWidth());
        assertEquals(width / 4, view(R.id.button2_start).getHeight());
        // The preview bar's maximum is the duration MediaPlayer reports, which launch sets to
        // TRACK_MS.
        assertEquals(LaunchApp.TRACK_MS, ((ProgressBar) view(R.id.hurdygurdy_01_progress)).getMax());
        // Launch logs one stats entry: the request, with no ad logged yet.
        assertEquals(1, ShadowLog.getLogsForTag("SendStat").size());
    }

    @Test
    public void startOpensTheTuneChoiceAndIgnoresBackWhileTheTransitionRuns() {
        tap(R.id.button1_start);
        assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
        // The loading cover is still up here, and the back press must not change the screen the
        // transition ends on.
        activity.onBackPressed();
        wait(1000);
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.choose_game).getVisibility());
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
    }

    @Test
    public void pickingATuneMarksItsRowAlone() {
        openChoice();
        int green = activity.getResources().getColor(R.color.green_color);
        assertEquals(green, ((ColorDrawable) view(R.id.hurdygurdy_01).getBackground()).getColor());
        tap(R.id.hurdygurdy_02);
        assertEquals(green, ((ColorDrawable) view(R.id.hurdygurdy_02).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) view(R.id.hurdygurdy_01).getBackground()).getColor());
        assertEquals(View.VISIBLE, view(R.id.hurdygurdy_02_check).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.hurdygurdy_01_check).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.hurdygurdy_03_check).getVisibility());
    }

    @Test
    public void previewPlaysOneTrackAtATimeAndResetsAtItsEnd() {
        openChoice();
        tap(R.id.hurdygurdy_01_play);
        assertTrue(player("music1").isPlaying());
        assertEquals(R.mipmap.hurdy_gurdy_pause, icon(R.id.hurdygurdy_01_play));
        wait(1000);
        // After 1000 ms of a 4000 ms track, 500 leaves slack for how often the bar is updated.
        assertTrue(progress(R.id.hurdygurdy_01_progress) >= 500);

        tap(R.id.hurdygurdy_02_play);
        assertFalse(player("music1").isPlaying());
        assertTrue(player("music2").isPlaying());
        assertEquals(R.mipmap.hurdy_gurdy_play, icon(R.id.hurdygurdy_01_play));
        assertEquals(0, progress(R.id.hurdygurdy_01_progress));
        tap(R.id.hurdygurdy_02_play);
        assertFalse(player("music2").isPlaying());
        assertEquals(R.mipmap.hurdy_gurdy_play, icon(R.id.hurdygurdy_02_play));

        tap(R.id.hurdygurdy_03_play);
        // Waiting past the track's length lets its completion reset the icon and the bar.
        wait(LaunchApp.TRACK_MS + 1000);
        assertFalse(player("music3").isPlaying());
        assertEquals(0, progress(R.id.hurdygurdy_03_progress));
        assertEquals(R.mipmap.hurdy_gurdy_play, icon(R.id.hurdygurdy_03_play));
    }

    @Test
    public void chooseStopsThePreviewAndSizesTheNoteBarForTheTune() {
        openChoice();
        tap(R.id.hurdygurdy_03);
        tap(R.id.hurdygurdy_03_play);
        choose();
        assertFalse(player("music3").isPlaying());
        assertEquals(View.VISIBLE, view(R.id.inner).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.choose_game).getVisibility());
        // The third tune has 68 notes; the default first tune has 104.
        assertEquals(68, ((ProgressBar) view(R.id.hurdy_progress)).getMax());
    }

    @Test
    public void turningTheHandlePlaysTheTuneInOrderAndTurningBackStepsBack() {
        openChoice();
        choose();
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "sp"));
        int[] tune = {R.raw.dsharp6, R.raw.csharp6, R.raw.fsharp5, R.raw.fsharp6asharp5};
        touch(MotionEvent.ACTION_DOWN, 0);
        for (int i = 0; i < tune.length; i++) {
            pool.clearPlayed();
            // Turns cover 5 to 5, 25 to 45, 65 to 85 and 105 to 125, so each pass re-arms and
            // sounds exactly one note.
            turn(Math.max(5, i * 40 - 15), i * 40 + 5);
            assertTrue("note " + i, pool.wasResourcePlayed(tune[i]));
            assertEquals(i + 1, progress(R.id.hurdy_progress));
        }
        assertEquals(125, view(R.id.hurdygurdy_handle).getRotation(), 1);
        // Moving back from 125 to 55 passes two note angles, so progress falls from 4 to 2.
        turn(125, 55);
        assertEquals(2, progress(R.id.hurdy_progress));
    }

    @Test
    public void theLastNoteShowsTheEndAdOncePerGame() {
        openChoice();
        tap(R.id.hurdygurdy_03);
        choose();
        touch(MotionEvent.ACTION_DOWN, 0);
        // Notes at 5, 45, up to 2645 are 67 of the tune's 68, so the end has not been reached.
        turn(5, 66 * 40 + 5);
        wait(1000);
        assertEquals(0, adLogs("GAdv"));
        // Starting at 2655 re-arms at 2665 and sounds the last note at 2685; later steps leave
        // progress capped at 68.
        turn(66 * 40 + 15, 72 * 40 + 5);
        wait(1000);
        assertEquals(68, progress(R.id.hurdy_progress));
        assertEquals(1, adLogs("GAdv"));
    }

    @Test
    public void backReturnsToTheMenuResetsTheGameAndAlternatesTheAds() {
        openChoice();
        tap(R.id.back);
        wait(1000);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        // Leaving the tune choice logs the first ad from GAdv.
        assertEquals(1, adLogs("GAdv"));

        openChoice();
        tap(R.id.hurdygurdy_02);
        choose();
        touch(MotionEvent.ACTION_DOWN, 0);
        turn(5, 85);
        touch(MotionEvent.ACTION_UP, 85);
        tap(R.id.back2);
        wait(1000);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.inner).getVisibility());
        assertEquals(0, view(R.id.hurdygurdy_handle).getRotation(), 0);
        assertEquals(0, progress(R.id.hurdy_progress));
        assertEquals(View.VISIBLE, view(R.id.hurdygurdy_01_check).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.hurdygurdy_02_check).getVisibility());
        // The next return to the menu logs its ad from SendStat instead of GAdv.
        assertEquals(1, adLogs("SendStat"));

        openChoice();
        choose();
        // The choice was reset to the first tune, so the bar is sized for its 104 notes.
        assertEquals(104, ((ProgressBar) view(R.id.hurdy_progress)).getMax());
        // The last game's angles are cleared too: the first note counts forward.
        touch(MotionEvent.ACTION_DOWN, 0);
        turn(5, 45);
        assertEquals(1, progress(R.id.hurdy_progress));
        activity.onBackPressed();
        wait(1000);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        // The third return uses GAdv again.
        assertEquals(2, adLogs("GAdv"));

        openChoice();
        activity.onBackPressed();
        wait(1000);
        // A return with no tune chosen logs no ad from either.
        assertEquals(2, adLogs("GAdv"));
        assertEquals(1, adLogs("SendStat"));

        activity.onBackPressed();
        // Back on the menu itself closes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsOpensTheStoreSearchOrElseTheBrowser() {
        tap(R.id.button2_start);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        Intent browser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"));
        // Makes the browser intent resolvable and, with checkActivities on, an intent nothing
        // resolves fails to start, so the second tap must end on the web search.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.button2_start);
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void leavingTheScreenStopsThePreview() {
        openChoice();
        tap(R.id.hurdygurdy_02_play);
        // Pause and stop run the activity's lifecycle so it halts the playing preview.
        controller.pause().stop();
        assertFalse(player("music2").isPlaying());
        // Destroying it, as a rotation does, frees the tracks.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player("music2")).getState());
    }
}
