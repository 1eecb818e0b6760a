/*
 * Turns dragging on the instrument view into a crank toy: the handle image follows the finger, and
 * every 40 degrees of turn plays the next note of one of three note sequences preloaded into a
 * SoundPool, or steps back a note when the handle is turned the other way. Three MediaPlayer
 * tracks can also be previewed with play/pause toggles, and a Handler loop repeating every 500 ms
 * moves their progress bars. GameState is asked to start, choose and repeat a game and reports
 * back through the GameStateCallback methods, which set yesClick again; buttons are ignored while
 * it is false. onRepeatGameEnd resets all rotation and note state, and ads are triggered when the
 * last note of a tune plays and on repeat, depending on countGames.
 */
package com.jallevan.hurdygurdy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the GameState callback and as the SoundPool load listener in onCreate, so
 * GameState transitions and sample loading report back here.
 */
public class MainActivity extends ActionBarActivity implements GameState.GameStateCallback, SoundPool.OnLoadCompleteListener {

    private static final String TAG = "MainActivity";

    public GAdv adV;
    public SFun sFun;
    public GameState gameState;
    /**
     * Gate for button presses: cleared when a GameState transition starts and set again by the
     * matching callback, so a second tap cannot start another transition before the first has
     * ended.
     */
    private boolean yesClick = true;
    /**
     * True until the first touch-down on the instrument, which clears it.
     */
    private boolean startGame = true;
    /**
     * While true, the instrument's touch listener returns false and ignores the touch.
     */
    private boolean endGame = false;
    private boolean direction = true;
    /**
     * Arms the note trigger: cleared when a note plays and set again only once the angle has left
     * the 0–20 part of its 40-degree sector, so each sector sounds at most once.
     */
    private boolean playMusic = true;
    /**
     * Arms the forward turn counter; cleared when a forward pass enters the zone above 350 degrees
     * and set again once the angle drops below 350.
     */
    private boolean rotate = true;
    /**
     * Same as rotate, but for the backward turn counter.
     */
    private boolean rotate2 = true;
    /**
     * True while the end-of-tune ad has not fired in this round; repeat() uses it to decide
     * whether to count the game, then sets it true again.
     */
    private boolean showAD = true;

    /**
     * Display height and width in pixels, copied from the DisplayMetrics read in onCreate.
     */
    private int shh, shw;
    /**
     * Counts repeats in which the end-of-tune ad had not fired; its value picks which ad, if any,
     * repeat() and onFinishGameEnd show.
     */
    private int countGames = 0;
    /**
     * Selected tune: 1, 2 or 3 picks dogMusic, wtMusic or mozartMusic in the touch listener and in
     * hurdyChoose.
     */
    private int chooseMusic = 1;
    public SendStat WAStat;
    /**
     * Number of full turns counted by the touch listener; the decrement path keeps it from going
     * below 0.
     */
    private int countRotate = 0;

    /**
     * Each list holds SoundPool sample ids in playing order; the index into the list is the note
     * position, countNotes.
     */
    private ArrayList<Integer> dogMusic;
    private ArrayList<Integer> wtMusic;
    private ArrayList<Integer> mozartMusic;

    /**
     * startAngle is the finger angle at touch-down, endAngle the handle angle at the last lift,
     * angle the current handle rotation, newAngle the angle plus 360 per counted turn, and
     * tempAngle the newAngle at the last note played, used to tell direction.
     */
    private float startAngle = 0, endAngle = 0, angle = 0, tempAngle = 0, newAngle = 0;
    private ImageView hurdyHandle;
    /**
     * Index of the next note to play in the selected list; it moves up or down with the direction
     * of turn and also drives hurdy_progress.
     */
    private int countNotes = 0;
    /**
     * Sample ids returned by SoundPool.load, one per loaded sound file.
     */
    private int soundId, soundId2, soundId3, soundId4, soundId5, soundId6, soundId7, soundId8, soundId9, soundId10,
            soundId11, soundId12, soundId13, soundId14, soundId15, soundId16, soundId17, soundId18, soundId19, soundId20,
            soundId21, soundId22, soundId23, soundId24, soundId25, soundId26, soundId27, soundId28, soundId29, soundId30,
            soundId31, soundId32, soundId33, soundId34, soundId35, soundId36;
    /**
     * Pool that plays the short note samples; it is released in onDestroy.
     */
    private SoundPool sp;
    private HashMap<Integer, Integer> soundsMap;
    /**
     * Full-length preview tracks, paused by stopMusic and released in onDestroy.
     */
    private MediaPlayer music1, music2, music3;
    /**
     * hurdy_progress counts notes of the tune being played, the other three show preview track
     * positions in milliseconds.
     */
    private ProgressBar hurdy_progress, hurdygurdy_01_progress, hurdygurdy_02_progress, hurdygurdy_03_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so the no-title and
        // fullscreen requests come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display awake while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        adV = new GAdv(this);
        WAStat = new SendStat(this);
        WAStat.requestData();
        sFun = new SFun(this);
        gameState = new GameState(this);
        // GameState reports the end of each transition through the callback methods below, which
        // set yesClick again.
        gameState.setCallback(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixel size of the default display, used below to scale buttons and text.
        final int displayH = dm.heightPixels;
        final int displayW = dm.widthPixels;
        Log.d("display", String.valueOf(displayW) + " " + String.valueOf(displayH));

        // MediaPlayer.create returns players that are already prepared, so getDuration and start
        // can be called on them without a prepare step.
        music1 = MediaPlayer.create(this, R.raw.music1);
        music2 = MediaPlayer.create(this, R.raw.music2);
        music3 = MediaPlayer.create(this, R.raw.music3);

        // Up to 5 samples can sound at the same time on the music stream; the last argument is the
        // sample-rate converter quality.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        // onLoadComplete only logs, so nothing here waits for the samples to finish loading before
        // they can be played.
        sp.setOnLoadCompleteListener(this);
        // load runs asynchronously and returns at once with the sample id that play takes later.
        soundId = sp.load(this, R.raw.dsharp6, 1);
        soundId2 = sp.load(this, R.raw.csharp6, 1);
        soundId3 = sp.load(this, R.raw.fsharp5, 1);
        soundId4 = sp.load(this, R.raw.fsharp6asharp5, 1);
        soundId5 = sp.load(this, R.raw.dsharp5, 1);
        soundId6 = sp.load(this, R.raw.csharp5, 1);
        soundId7 = sp.load(this, R.raw.f6b5, 1);

        // First tune: 104 entries built from samples 1 to 7, made of a 52-note phrase that is
        // added twice.
        dogMusic = new ArrayList<Integer>();
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId5);
        dogMusic.add(soundId4);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId5);
        dogMusic.add(soundId7);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId5);
        dogMusic.add(soundId4);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId5);
        dogMusic.add(soundId7);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId5);
        dogMusic.add(soundId4);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId);
        dogMusic.add(soundId2);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId5);
        dogMusic.add(soundId7);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId5);
        dogMusic.add(soundId4);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId7);
        dogMusic.add(soundId6);
        dogMusic.add(soundId7);
        dogMusic.add(soundId5);
        dogMusic.add(soundId7);
        dogMusic.add(soundId3);
        dogMusic.add(soundId4);
        dogMusic.add(soundId4);

        // Samples for the second tune.
        soundId8 = sp.load(this, R.raw.g4, 1);
        soundId9 = sp.load(this, R.raw.c5, 1);
        soundId10 = sp.load(this, R.raw.d5, 1);
        soundId11 = sp.load(this, R.raw.e5, 1);
        soundId12 = sp.load(this, R.raw.b4, 1);
        soundId13 = sp.load(this, R.raw.g5, 1);
        soundId14 = sp.load(this, R.raw.g5b4g4, 1);
        soundId15 = sp.load(this, R.raw.f5, 1);

        // Second tune: 88 entries, a 44-note phrase added twice, mostly built from repeats of
        // soundId8.
        wtMusic = new ArrayList<Integer>();
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId9);
        wtMusic.add(soundId10);
        wtMusic.add(soundId11);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId9);
        wtMusic.add(soundId11);
        wtMusic.add(soundId11);
        wtMusic.add(soundId10);
        wtMusic.add(soundId12);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId9);
        wtMusic.add(soundId10);
        wtMusic.add(soundId11);
        wtMusic.add(soundId9);
        wtMusic.add(soundId11);
        wtMusic.add(soundId13);
        wtMusic.add(soundId14);
        wtMusic.add(soundId14);
        wtMusic.add(soundId15);
        wtMusic.add(soundId11);
        wtMusic.add(soundId10);
        wtMusic.add(soundId9);
        wtMusic.add(soundId11);
        wtMusic.add(soundId9);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId9);
        wtMusic.add(soundId10);
        wtMusic.add(soundId11);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId9);
        wtMusic.add(soundId11);
        wtMusic.add(soundId11);
        wtMusic.add(soundId10);
        wtMusic.add(soundId12);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId8);
        wtMusic.add(soundId9);
        wtMusic.add(soundId10);
        wtMusic.add(soundId11);
        wtMusic.add(soundId9);
        wtMusic.add(soundId11);
        wtMusic.add(soundId13);
        wtMusic.add(soundId14);
        wtMusic.add(soundId14);
        wtMusic.add(soundId15);
        wtMusic.add(soundId11);
        wtMusic.add(soundId10);
        wtMusic.add(soundId9);
        wtMusic.add(soundId11);
        wtMusic.add(soundId9);

        // Samples for the third tune; g5 and c5 are loaded again here, so soundId19 and soundId25
        // are separate sample ids from soundId13 and soundId9.
        soundId16 = sp.load(this, R.raw.g6, 1);
        soundId17 = sp.load(this, R.raw.f6, 1);
        soundId18 = sp.load(this, R.raw.c5e6, 1);
        soundId19 = sp.load(this, R.raw.g5, 1);
        soundId20 = sp.load(this, R.raw.g5e6, 1);
        soundId21 = sp.load(this, R.raw.d5f6, 1);
        soundId22 = sp.load(this, R.raw.g5f6, 1);
        soundId23 = sp.load(this, R.raw.b4d6, 1);
        soundId24 = sp.load(this, R.raw.g5d6, 1);
        soundId25 = sp.load(this, R.raw.c5, 1);
        soundId26 = sp.load(this, R.raw.e6, 1);
        soundId27 = sp.load(this, R.raw.e5g6, 1);
        soundId28 = sp.load(this, R.raw.c5g6, 1);
        soundId29 = sp.load(this, R.raw.f5a6, 1);
        soundId30 = sp.load(this, R.raw.f5b6, 1);
        soundId31 = sp.load(this, R.raw.e5c7, 1);
        soundId32 = sp.load(this, R.raw.a5f6, 1);
        soundId33 = sp.load(this, R.raw.f5d6, 1);
        soundId34 = sp.load(this, R.raw.e5c6, 1);
        soundId35 = sp.load(this, R.raw.g5c6, 1);
        soundId36 = sp.load(this, R.raw.c5c6, 1);

        // Third tune: 68 entries, a 34-note phrase added twice.
        mozartMusic = new ArrayList<Integer>();
        mozartMusic.add(soundId16);
        mozartMusic.add(soundId17);
        mozartMusic.add(soundId18);
        mozartMusic.add(soundId18);
        mozartMusic.add(soundId19);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId21);
        mozartMusic.add(soundId21);
        mozartMusic.add(soundId19);
        mozartMusic.add(soundId22);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId23);
        mozartMusic.add(soundId23);
        mozartMusic.add(soundId19);
        mozartMusic.add(soundId24);
        mozartMusic.add(soundId18);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId25);
        mozartMusic.add(soundId26);
        mozartMusic.add(soundId17);
        mozartMusic.add(soundId27);
        mozartMusic.add(soundId28);
        mozartMusic.add(soundId28);
        mozartMusic.add(soundId29);
        mozartMusic.add(soundId30);
        mozartMusic.add(soundId31);
        mozartMusic.add(soundId32);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId33);
        mozartMusic.add(soundId33);
        mozartMusic.add(soundId34);
        mozartMusic.add(soundId35);
        mozartMusic.add(soundId36);
        mozartMusic.add(soundId16);
        mozartMusic.add(soundId17);
        mozartMusic.add(soundId18);
        mozartMusic.add(soundId18);
        mozartMusic.add(soundId19);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId21);
        mozartMusic.add(soundId21);
        mozartMusic.add(soundId19);
        mozartMusic.add(soundId22);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId23);
        mozartMusic.add(soundId23);
        mozartMusic.add(soundId19);
        mozartMusic.add(soundId24);
        mozartMusic.add(soundId18);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId25);
        mozartMusic.add(soundId26);
        mozartMusic.add(soundId17);
        mozartMusic.add(soundId27);
        mozartMusic.add(soundId28);
        mozartMusic.add(soundId28);
        mozartMusic.add(soundId29);
        mozartMusic.add(soundId30);
        mozartMusic.add(soundId31);
        mozartMusic.add(soundId32);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId20);
        mozartMusic.add(soundId33);
        mozartMusic.add(soundId33);
        mozartMusic.add(soundId34);
        mozartMusic.add(soundId35);
        mozartMusic.add(soundId36);

        // The note bar starts sized for the first tune because chooseMusic defaults to 1;
        // hurdyChoose sets its max again for the selected tune.
        hurdy_progress = (ProgressBar) findViewById(R.id.hurdy_progress);
        hurdy_progress.setMax(dogMusic.size());
        hurdygurdy_01_progress = (ProgressBar) findViewById(R.id.hurdygurdy_01_progress);
        // Track bar maxima are durations in milliseconds, so progressRun can pass
        // getCurrentPosition straight to setProgress.
        hurdygurdy_01_progress.setMax(music1.getDuration());
        hurdygurdy_02_progress = (ProgressBar) findViewById(R.id.hurdygurdy_02_progress);
        hurdygurdy_02_progress.setMax(music2.getDuration());
        hurdygurdy_03_progress = (ProgressBar) findViewById(R.id.hurdygurdy_03_progress);
        hurdygurdy_03_progress.setMax(music3.getDuration());

        shh = displayH;
        shw = displayW;

        BitmapDrawable bd1 = (BitmapDrawable) this.getResources().getDrawable(R.mipmap.button11);
        // Height-to-width ratio of each button bitmap, so a scaled button keeps its shape.
        float ratio1 = ((float) bd1.getBitmap().getHeight()) / bd1.getBitmap().getWidth();
        BitmapDrawable bd2 = (BitmapDrawable) this.getResources().getDrawable(R.mipmap.button21);
        float ratio2 = ((float) bd2.getBitmap().getHeight()) / bd2.getBitmap().getWidth();

        // Each button is 60% of the display width and keeps its bitmap ratio: on a 1080 px wide
        // display a bitmap with ratio 0.25 gives 648 by 162 px. The labels below are sized to 3.5%
        // of the display height in pixels, about 67 px on a 1920 px tall display.
        findViewById(R.id.button1_start).getLayoutParams().width = (int) (displayW * 0.6);
        findViewById(R.id.button1_start).getLayoutParams().height = (int) (displayW * 0.6 * ratio1);
        findViewById(R.id.button2_start).getLayoutParams().width = (int) (displayW * 0.6);
        findViewById(R.id.button2_start).getLayoutParams().height = (int) (displayW * 0.6 * ratio2);
        ((TextView)findViewById(R.id.hurdygurdy_01_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.035));
        ((TextView)findViewById(R.id.hurdygurdy_02_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.035));
        ((TextView)findViewById(R.id.hurdygurdy_03_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.035));
        ((TextView)findViewById(R.id.topbar_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.035));
        ((TextView)findViewById(R.id.topbar_text2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH * 0.035));

        // Both back buttons go through repeat(), which ignores the tap while a transition is
        // running.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });
        findViewById(R.id.back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });
        // These listeners do nothing, but registering them makes the views clickable, so taps on
        // them are consumed instead of reaching views beneath.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.inner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.choose_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Starts a game only when no GameState transition is running.
        findViewById(R.id.button1_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    startGame();
                }
            }
        });
        // Opens a store search; if no app handles the market scheme, startActivity throws
        // ActivityNotFoundException and the same search is opened as a web address instead.
        findViewById(R.id.button2_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")));
                    }
                }
            }
        });

        // The handle image is rotated to follow the finger; its half width and half height serve
        // as the turning centre for the touch maths.
        hurdyHandle = (ImageView) findViewById(R.id.hurdygurdy_handle);
        // Touches on the instrument view drive the crank: touch-down records the start angle, each
        // move sets the handle rotation and may play a note, and lifting the finger stores the
        // rotation reached.
        findViewById(R.id.hurdygurdy).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (endGame)
                    return false;

                // getActionMasked strips the pointer index bits, so the switch sees plain DOWN,
                // MOVE and UP codes.
                final int action = event.getActionMasked();
                int eventX = (int) event.getX();
                int eventY = (int) event.getY();
                Log.d(TAG, "eventX: " + String.valueOf(eventX));
                Log.d(TAG, "eventY: " + String.valueOf(eventY));

                double radian;
                switch (action) {
                    // Records the finger angle at touch-down, so later moves turn the handle by
                    // the difference from it.
                    case MotionEvent.ACTION_DOWN:
                        if (startGame) {
                            startGame = false;
                        }
                        // atan2 is given the x offset first and the upward y offset second, so 0
                        // degrees points straight up and angles grow clockwise, the same sense
                        // View.setRotation uses: a touch straight to the right of centre gives 90.
                        radian = Math.atan2(event.getX() - hurdyHandle.getWidth()/2, hurdyHandle.getHeight()/2 - event.getY());
                        startAngle = (int) Math.toDegrees(radian);
                        // Moves the -180..180 result of atan2 into 0..359 so it can be compared
                        // with stored rotations.
                        if (startAngle < 0) {
                            startAngle += 360;
                        }
                        break;
                    // Each move sets the handle's rotation, updates the turn count and may trigger
                    // one note.
                    case MotionEvent.ACTION_MOVE:
                        radian = Math.atan2(event.getX() - hurdyHandle.getWidth()/2, hurdyHandle.getHeight()/2 - event.getY());
                        // The rotation continues from where the last drag left off: with endAngle
                        // 100, startAngle 300 and the finger now at 10 degrees, 100 + 10 - 300 =
                        // -190, and adding 360 below gives 170.
                        angle = endAngle + (int) Math.toDegrees(radian) - startAngle;
                        if (angle < 0) {
                            angle += 360;
                        }
                        // Count full turns of the handle, forwards or backwards
                        if( tempAngle <= newAngle + 5 && angle > 350 && rotate ){
                            // Forward pass into the zone above 350: tempAngle, the newAngle at the
                            // last note, is at most 5 past the previous newAngle, and the flag
                            // lets this pass count only once.
                            rotate = false;
                            countRotate++;
                        }else if( tempAngle > newAngle + 5 && angle > 350 && rotate2 ){
                            rotate2 = false;
                            if( countRotate > 0) {
                                countRotate--;
                            }
                        }else if( angle < 350 ){
                            rotate = true;
                            rotate2 = true;
                        }
                        // Unrolled angle used to tell direction: with one counted turn and angle
                        // 20, newAngle is 380.
                        newAngle = angle + countRotate * 360;
                        Log.d(TAG, "angleCount: " + String.valueOf(countRotate));
                        Log.d(TAG, "angle: " + String.valueOf(newAngle) + " " + String.valueOf(angle) + " " + String.valueOf(startAngle) + " " + String.valueOf(endAngle));

                        // Pivot at the image centre, so the handle turns in place rather than
                        // about its top-left corner.
                        hurdyHandle.setPivotX(hurdyHandle.getWidth() / 2);
                        hurdyHandle.setPivotY(hurdyHandle.getHeight() / 2);
                        hurdyHandle.setRotation(angle);
                        // One note per 40 degrees of rotation
                        if (angle % 40 >= 0 && angle % 40 <= 20 && playMusic) {
                            // A note fires when angle mod 40 is 0 to 20: at angle 45 the remainder
                            // 5 fires once, 65 gives 25 and rearms, and 80 gives 0 and fires the
                            // next note, so one full turn sounds 9 notes.
                            playMusic = false;
                            // The three tune branches below share one pattern and differ only in
                            // the list they read.
                            if (chooseMusic == 1) {
                                // Plays only while the index is inside the list; an index equal to
                                // the size takes the else branch.
                                if (countNotes < dogMusic.size()) {
                                    // Backward turning can take the index below 0; it is clamped
                                    // here so the first note plays again.
                                    if (countNotes < 0) {
                                        countNotes = 0;
                                    }
                                    // Both channels at full volume, priority 0, no looping, normal
                                    // playback rate.
                                    sp.play(dogMusic.get(countNotes), 1, 1, 0, 0, 1);
                                    // Reaching the last note shows an ad once per round, and
                                    // clearing showAD also keeps repeat() from counting this game.
                                    if (countNotes + 1 == dogMusic.size() && showAD) {
                                        showAD = false;
                                        adV.showAD(600);
                                    }
                                    // Turning forward (tempAngle no more than 5 past newAngle)
                                    // moves to the next note and turning back moves to the
                                    // previous one: last note at 80 and newAngle now 120 steps
                                    // forward, newAngle now 40 steps back.
                                    if (tempAngle <= newAngle + 5) {
                                        countNotes++;
                                    } else {
                                        countNotes--;
                                    }
                                    // Remembers where this note played, for the next direction
                                    // test.
                                    tempAngle = newAngle;
                                    hurdy_progress.setProgress(countNotes);
                                } else {
                                    // Past the end nothing plays and the index steps back to the
                                    // last note, so the next trigger plays the final note again.
                                    countNotes--;
                                }
                            } else if (chooseMusic == 2) {
                                if (countNotes < wtMusic.size()) {
                                    if (countNotes < 0) {
                                        countNotes = 0;
                                    }
                                    sp.play(wtMusic.get(countNotes), 1, 1, 0, 0, 1);
                                    if (countNotes + 1 == wtMusic.size() && showAD) {
                                        showAD = false;
                                        adV.showAD(600);
                                    }
                                    if (tempAngle <= newAngle + 5) {
                                        countNotes++;
                                    } else {
                                        countNotes--;
                                    }
                                    tempAngle = newAngle;
                                    hurdy_progress.setProgress(countNotes);
                                } else {
                                    countNotes--;
                                }
                            } else if (chooseMusic == 3) {
                                if (countNotes < mozartMusic.size()) {
                                    if (countNotes < 0) {
                                        countNotes = 0;
                                    }
                                    sp.play(mozartMusic.get(countNotes), 1, 1, 0, 0, 1);
                                    if (countNotes + 1 == mozartMusic.size() && showAD) {
                                        showAD = false;
                                        adV.showAD(600);
                                    }
                                    if (tempAngle <= newAngle + 5) {
                                        countNotes++;
                                    } else {
                                        countNotes--;
                                    }
                                    tempAngle = newAngle;
                                    hurdy_progress.setProgress(countNotes);
                                } else {
                                    countNotes--;
                                }
                            }
                        } else if (angle % 40 > 20) {
                            // Past 20 within the sector, the trigger is armed for the next sector.
                            playMusic = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Saves the rotation reached so the next drag continues from it instead of
                        // snapping back.
                        endAngle = angle;
                        break;
                }
                // Returning true on touch-down is what keeps the following MOVE and UP events
                // coming to this listener.
                return true;
            }
        });
    }

    /**
     * Marks the first tune as selected: clears all highlights, then highlights the passed view and
     * shows its check mark.
     */
    public void hurdyOne(View view){
        resetChoose();
        view.setBackgroundColor(getResources().getColor(R.color.green_color));
        findViewById(R.id.hurdygurdy_01_check).setVisibility(View.VISIBLE);
        chooseMusic = 1;
    }

    public void hurdyTwo(View view){
        resetChoose();
        view.setBackgroundColor(getResources().getColor(R.color.green_color));
        findViewById(R.id.hurdygurdy_02_check).setVisibility(View.VISIBLE);
        chooseMusic = 2;
    }

    public void hurdyThree(View view){
        resetChoose();
        view.setBackgroundColor(getResources().getColor(R.color.green_color));
        findViewById(R.id.hurdygurdy_03_check).setVisibility(View.VISIBLE);
        chooseMusic = 3;
    }

    /**
     * Play/pause toggle for the first preview: if it is playing, every track is stopped; otherwise
     * every track is stopped, the pause icon is shown and this track starts from the beginning.
     */
    public void hurdyPlayOne(View view){
        if(music1.isPlaying()){
            resetPlay();
        }else{
            resetPlay();
            ((ImageView)view).setImageResource(R.mipmap.hurdy_gurdy_pause);
            startMusic(1);
            // Removing any pending run before posting keeps a single progress loop running; the
            // first update comes after 100 ms.
            progressHdl.removeCallbacks(progressRun);
            progressHdl.postDelayed(progressRun, 100);
        }
    }

    public void hurdyPlayTwo(View view){
        if(music2.isPlaying()){
            resetPlay();
        }else{
            resetPlay();
            ((ImageView)view).setImageResource(R.mipmap.hurdy_gurdy_pause);
            startMusic(2);
            progressHdl.removeCallbacks(progressRun);
            progressHdl.postDelayed(progressRun, 100);
        }
    }

    public void hurdyPlayThree(View view){
        if(music3.isPlaying()){
            resetPlay();
        }else{
            resetPlay();
            ((ImageView)view).setImageResource(R.mipmap.hurdy_gurdy_pause);
            startMusic(3);
            progressHdl.removeCallbacks(progressRun);
            progressHdl.postDelayed(progressRun, 100);
        }
    }

    /**
     * Puts every preview back to its idle state: play icons, empty bars, paused tracks and no
     * progress loop.
     */
    public void resetPlay(){
        ((ImageView)findViewById(R.id.hurdygurdy_01_play)).setImageResource(R.mipmap.hurdy_gurdy_play);
        ((ImageView)findViewById(R.id.hurdygurdy_02_play)).setImageResource(R.mipmap.hurdy_gurdy_play);
        ((ImageView)findViewById(R.id.hurdygurdy_03_play)).setImageResource(R.mipmap.hurdy_gurdy_play);
        hurdygurdy_01_progress.setProgress(0);
        hurdygurdy_02_progress.setProgress(0);
        hurdygurdy_03_progress.setProgress(0);
        stopMusic();
        progressHdl.removeCallbacks(progressRun);
    }

    /**
     * Clears the highlight and check mark of all three tune choices.
     */
    public void resetChoose(){
        findViewById(R.id.hurdygurdy_01_check).setVisibility(View.INVISIBLE);
        findViewById(R.id.hurdygurdy_02_check).setVisibility(View.INVISIBLE);
        findViewById(R.id.hurdygurdy_03_check).setVisibility(View.INVISIBLE);
        findViewById(R.id.hurdygurdy_01).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.hurdygurdy_02).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.hurdygurdy_03).setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Stops the previews, asks GameState for the choose transition and sizes the note bar to the
     * selected tune's length, for example 88 for the second tune.
     */
    public void hurdyChoose(View view){
        stopMusic();
        gameState.chooseGame();
        if( chooseMusic == 1 ){
            hurdy_progress.setMax(dogMusic.size());
        }
        else if( chooseMusic == 2 ){
            hurdy_progress.setMax(wtMusic.size());
        }
        else if( chooseMusic == 3 ){
            hurdy_progress.setMax(mozartMusic.size());
        }
    }

    /**
     * Pauses rather than stops, so the players stay prepared; startMusic seeks to the start before
     * playing again.
     */
    public void stopMusic(){
        if(music1.isPlaying()){
            music1.pause();
        }
        if(music2.isPlaying()){
            music2.pause();
        }
        if(music3.isPlaying()){
            music3.pause();
        }
    }

    /**
     * Starts the given track from 0 ms only if it is not already playing; numbers other than 1 to
     * 3 do nothing.
     */
    public void startMusic(int num){
        if( num == 1 ){
            if(!music1.isPlaying()){
                music1.seekTo(0);
                music1.start();
            }
        }else if( num == 2 ){
            if(!music2.isPlaying()){
                music2.seekTo(0);
                music2.start();
            }
        }else if( num == 3 ){
            if(!music3.isPlaying()){
                music3.seekTo(0);
                music3.start();
            }
        }
    }

    /**
     * Blocks further button presses until onStartGameEnd runs.
     */
    public void startGame(){
        yesClick = false;
        gameState.startGame();
    }

    /**
     * Ends the current round, ignored while a transition is running. Games whose tune ran to the
     * end are not counted, since the end-of-tune ad already cleared showAD. Counted games give: 1
     * shows adV, 2 shows WAStat, 3 shows adV, 4 nothing, and from then on adV on odd counts only.
     */
    public void repeat(){
        if(yesClick) {
            yesClick = false;
            if(showAD) {
                countGames ++;
                if (countGames == 2) {
                    WAStat.showAD(600);
                }
                else if (countGames % 2 != 0) {
                    adV.showAD(600);
                }
            }
            // Rearms the end-of-tune ad for the next round.
            showAD = true;

            // GameState answers with onRepeatGameEnd, which resets the crank state.
            gameState.repeatGame();
        }
    }

    /**
     * While the menu view is invisible, back ends the round through repeat(); otherwise the
     * activity's default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if( findViewById(R.id.menu).getVisibility() == View.INVISIBLE ){
            repeat();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Frees the three players and the sample pool; neither may be used after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        music1.release();
        music2.release();
        music3.release();
        sp.release();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the tracks and their progress loop when the activity leaves the screen.
        resetPlay();
    }

    /**
     * Runs after a repeat transition: sets yesClick again and resets every angle, turn, note index
     * and flag, so the next drag starts a tune from its first note with the handle upright.
     */
    @Override
    public void onRepeatGameEnd() {
        yesClick = true;
        angle = 0;
        startAngle = 0;
        endAngle = 0;
        countNotes = 0;
        newAngle = 0;
        tempAngle = 0;
        countRotate = 0;
        rotate = true;
        rotate2 = true;

        hurdy_progress.setProgress(0);
        hurdyHandle.setPivotX(hurdyHandle.getWidth() / 2);
        hurdyHandle.setPivotY(hurdyHandle.getHeight() / 2);
        hurdyHandle.setRotation(angle);

        // Selection returns to the first tune, matching chooseMusic = 1.
        resetChoose();
        findViewById(R.id.hurdygurdy_01).setBackgroundColor(getResources().getColor(R.color.green_color));
        findViewById(R.id.hurdygurdy_01_check).setVisibility(View.VISIBLE);
        chooseMusic = 1;
    }

    /**
     * Picks an ad with the same countGames rule as repeat() but shows WAStat with 1800 on the
     * second game, then sets yesClick again.
     */
    @Override
    public void onFinishGameEnd() {
        if (countGames == 2) {
            WAStat.showAD(1800);
        }
        else if (countGames % 2 != 0) {
            adV.showAD(600);
        }
        yesClick = true;
    }

    /**
     * Sets yesClick again once the start transition has ended.
     */
    @Override
    public void onStartGameEnd() {
        yesClick = true;
    }

    /**
     * Sets yesClick again once the choose transition has ended.
     */
    @Override
    public void onChooseGameEnd() {
        yesClick = true;
    }

    /**
     * While posted, this runnable copies the current angle into tempAngle and reposts itself every
     * 500 ms.
     */
    private Handler angleHdl = new Handler();
    private Runnable angleRun = new Runnable() {
        @Override
        public void run() {

            tempAngle = angle;

            angleHdl.postDelayed(angleRun, 500);
        }
    };

    private Handler progressHdl = new Handler();
    /**
     * Every 500 ms each bar shows its track's position in milliseconds, and a track that is not
     * playing has its bar zeroed and its icon put back to play, which also resets the icon once a
     * track reaches its end.
     */
    private Runnable progressRun = new Runnable() {
        @Override
        public void run() {
            if(music1.isPlaying()){
                hurdygurdy_01_progress.setProgress(music1.getCurrentPosition());
            }else{
                hurdygurdy_01_progress.setProgress(0);
                ((ImageView)findViewById(R.id.hurdygurdy_01_play)).setImageResource(R.mipmap.hurdy_gurdy_play);
            }
            if(music2.isPlaying()){
                hurdygurdy_02_progress.setProgress(music2.getCurrentPosition());
            }else{
                hurdygurdy_02_progress.setProgress(0);
                ((ImageView)findViewById(R.id.hurdygurdy_02_play)).setImageResource(R.mipmap.hurdy_gurdy_play);
            }
            if(music3.isPlaying()){
                hurdygurdy_03_progress.setProgress(music3.getCurrentPosition());
            }else{
                hurdygurdy_03_progress.setProgress(0);
                ((ImageView)findViewById(R.id.hurdygurdy_03_play)).setImageResource(R.mipmap.hurdy_gurdy_play);
            }
            // Reposts itself, so the loop runs until resetPlay or a toggle removes it.
            progressHdl.postDelayed(progressRun, 500);
        }
    };

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        Log.d(TAG, "onLoadComplete, sampleId = " + sampleId + ", status = " + status);
    }
}
