/*
 * Runs a three-lane endless scrolling game inside one activity that swaps between a main menu, a
 * game screen and a result screen. START resets state and lays out fifteen recycled board views in
 * three columns, three coins and one time bonus. It then posts two loops on a shared Handler: MOVE
 * scrolls everything every 10 ms and checks collisions, and TIMER counts seconds down. Touches on
 * the lane buttons animate jumps that suspend collision checks. A fall or time running out ends
 * the run through STOP, which stores the best score, submits it to the Play Games leaderboard and
 * requests an interstitial ad.
 */
package com.lanrario.driver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares all game state as fields between the UI thread callbacks and the Handler runnables, which
 * all run on the main thread through h.
 */
public class Main extends BaseGameActivity implements View.OnTouchListener {
	// MediaPlayer
	MediaPlayer mp;
	// SoundPool and sounds
	SoundPool sndpool;
	/**
	 * Sound ids returned by SoundPool.load; each play call below passes one of them.
	 */
	int snd_result, snd_board, snd_coin, snd_time, snd_time_up, snd_info, snd_go,
		snd_jump, snd_water;
	// Handler
	final Handler h = new Handler();
	// Variables
	final int num_boards = 5;
	/**
	 * Board width in DpToPx units; START and random_board both use it, so lane centering depends
	 * on it.
	 */
	final int board_width = 54;
	/**
	 * Horizontal distance between lane centers; the left and right lanes sit this far either side
	 * of screen center.
	 */
	final int boards_distance = 70;
	/**
	 * Vertical unit for board heights (2, 4 or 12 steps) and for the gap left above each board in
	 * its column.
	 */
	final int boards_step = 50;
	/**
	 * Distance in DpToPx units that boards, coins, the time icon and ground move per MOVE tick,
	 * which runs roughly every 10 ms.
	 */
	final float speed = 2.3f;
	/**
	 * Seconds added to t when the hero touches the time icon.
	 */
	final int add_time = 10;
	/**
	 * Read from the root view in START, so START must run after layout has measured it.
	 */
	int screen_width, screen_height;
	/**
	 * jump_now suspends board collision and the fall check while a jump animation runs;
	 * show_leaderboard is set by the leaderboard button and consumed by onSignInSucceeded.
	 */
	boolean game_paused, jump_now, show_leaderboard;
	/**
	 * Set false in onPause and true in onResume; every sound effect checks it so nothing plays in
	 * the background.
	 */
	boolean isForeground = true;
	int score;
	/**
	 * Id of the visible section, written only by show_section and read by onBackPressed and the
	 * interstitial listener.
	 */
	int current_section = R.id.main;
	final boolean show_admob_smart = true;
	final boolean show_admob_interstitial = true;
	// Hero
	ImageView hero;
	/**
	 * Looping frame animation on the hero, stopped during jumps, pauses and death.
	 */
	AnimationDrawable anim_hero;
	/**
	 * Kept as fields so onBackPressed can cancel them when leaving a run.
	 */
	AnimatorSet anim_jump, anim_die;
	/**
	 * Hero lane, 0 left, 1 center, 2 right; onTouch compares it with the target lane to pick the
	 * tilt direction.
	 */
	int hero_position;
	// Time
	int t;
	// Other
	ImageView ground0, ground1;
	/**
	 * Top Y of the most recently placed board in each column (0, 1, 2); random_board stacks the
	 * next recycled board above it, and MOVE shifts these by the scroll speed so they stay aligned
	 * with the boards.
	 */
	float y_pos0, y_pos1, y_pos2;
	/**
	 * True until the first center-column board is placed in a run; that board becomes the tall
	 * start platform.
	 */
	boolean first_board;
	AnimationDrawable anim_water;
	/**
	 * Fades the control hints out a few seconds into a run; cancelled by STOP and onBackPressed.
	 */
	ObjectAnimator anim_controls;
	// Coins and Boards
	final List<ImageView> boards = new ArrayList<>();
	/**
	 * Coin views taken from the layout; index i here matches the argument of random_coin.
	 */
	final List<ImageView> coins = new ArrayList<>();
	// SharedPreferences
	SharedPreferences sp;
	/**
	 * Single editor reused for every write; each change is followed by commit so it is written
	 * before reading back.
	 */
	SharedPreferences.Editor ed;
	// Admob
	AdView adMob_smart;
	/**
	 * Replaced with a new instance each time add_admob_interstitial runs.
	 */
	InterstitialAd adMob_interstitial;
	
	/**
	 * Sets up audio, board views, fonts, z-order and sizes once; the run itself only starts later
	 * when START is triggered from a button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set content view
		setContentView(R.layout.main);
		
		// Hides the status bar; the navigation bar is handled separately by hide_navigation_bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Load SharedPreferences
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		ed = sp.edit();

		// Load Admob
		add_admob_smart();
		
		// Load ImageViews
		hero = findViewById(R.id.hero);
		ground0 = findViewById(R.id.ground0);
		ground1 = findViewById(R.id.ground1);

		// Start play background music
		mp = new MediaPlayer();
		try {
			AssetFileDescriptor afd = getAssets().openFd("snd_bg.mp3");
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(true);
			// Music starts silent and is raised to 0.2 below only when the mute preference is off,
			// so a muted player never hears it.
			mp.setVolume(0f, 0f);
			mp.prepare();
			mp.start();
		} catch (Exception e) {}
		// Check mute
		if (sp.getBoolean("mute", false)) {
			((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
		} else {
			// Not muted: keeps the default label set by the layout and turns the music up.
			mp.setVolume(0.2f, 0.2f);
		}
		
		// Load SoundPool and sounds
		sndpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// SoundPool allows at most three sounds at once; later play calls may cut off older ones.
		try {
			snd_result = sndpool.load(getAssets().openFd("snd_result.mp3"), 1);
			snd_board = sndpool.load(getAssets().openFd("snd_board.mp3"), 1);
			snd_coin = sndpool.load(getAssets().openFd("snd_coin.mp3"), 1);
			snd_time = sndpool.load(getAssets().openFd("snd_time.mp3"), 1);
			snd_time_up = sndpool.load(getAssets().openFd("snd_time_up.mp3"), 1);
			snd_info = sndpool.load(getAssets().openFd("snd_info.mp3"), 1);
			snd_go = sndpool.load(getAssets().openFd("snd_go.mp3"), 1);
			snd_jump = sndpool.load(getAssets().openFd("snd_jump.mp3"), 1);
			snd_water = sndpool.load(getAssets().openFd("snd_water.mp3"), 1);			
		} catch (IOException e) {}
		
		// Hide navigation bar, works only in Android 4.4 (KitKat) and later.
		findViewById(R.id.all).setOnSystemUiVisibilityChangeListener(
			new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// The system clears immersive flags when bars are shown, so they are reapplied
					// on every visibility change.
					hide_navigation_bar();
				}
			}
		);
		
		// Add Coins
		coins.add(findViewById(R.id.coin0));
		coins.add(findViewById(R.id.coin1));
		coins.add(findViewById(R.id.coin2));
		
		// Add Boards
		for (int i = 0; i < num_boards * 3; i++) {
		    // Fifteen boards are created in code: num_boards per column times three columns, split
		    // by index in START.
		    ImageView img = new ImageView(this);
		    img.setScaleType(ImageView.ScaleType.FIT_XY);
		    ((ViewGroup)findViewById(R.id.game)).addView(img);
		    // Added after the layout's own children, so they would draw above them; the
		    // bringToFront calls below lift the hero, items and controls back over the boards.
		    boards.add(img);
		}
		
		// Add Hero&Water
		anim_hero = (AnimationDrawable)getResources().getDrawable(R.drawable.hero);
		hero.setImageDrawable(anim_hero);
		anim_hero.start();
		anim_water = (AnimationDrawable)getResources().getDrawable(R.drawable.water);
		((ImageView)findViewById(R.id.water)).setImageDrawable(anim_water);
		anim_water.start();
		
		// Add Font
		Typeface font = Typeface.createFromAsset(getAssets(), "CooperBlack.otf");
		((TextView)findViewById(R.id.txt_result)).setTypeface(font);
		((TextView)findViewById(R.id.txt_high_result)).setTypeface(font);
		((TextView)findViewById(R.id.txt_time)).setTypeface(font);
		((TextView)findViewById(R.id.mess)).setTypeface(font);
		
		// Layout setup
		findViewById(R.id.hero).bringToFront();
		// Each bringToFront moves a view to the top of its parent, so later calls end up above
		// earlier ones.
		findViewById(R.id.coin0).bringToFront();
		findViewById(R.id.coin1).bringToFront();
		findViewById(R.id.coin2).bringToFront();
		findViewById(R.id.time).bringToFront();
		findViewById(R.id.txt_time).bringToFront();
		findViewById(R.id.controls).bringToFront();
		findViewById(R.id.btn_play).bringToFront();
		findViewById(R.id.mess).bringToFront();
		
		// Controls
		findViewById(R.id.btn_left).setOnTouchListener(this);
		findViewById(R.id.btn_center).setOnTouchListener(this);
		findViewById(R.id.btn_right).setOnTouchListener(this);

		// Scale UI
		SCALE();
	}
	
	/**
	 * Sizes every fixed view and text through DpToPx, so the layout scales with the longer screen
	 * side rather than with screen density.
	 */
	void SCALE() {
		// Controls
		FrameLayout.LayoutParams l = ((FrameLayout.LayoutParams)findViewById(R.id.btn_play).getLayoutParams());
		l.width = (int)DpToPx(50);
		l.height = (int)DpToPx(50);
		l.setMargins(0, (int)DpToPx(7), (int)DpToPx(7), 0);
		findViewById(R.id.btn_play).setLayoutParams(l);
		// ImageViews
		ground0.getLayoutParams().width = (int)DpToPx(450);
		ground0.getLayoutParams().height = (int)DpToPx(683);
		ground1.getLayoutParams().width = (int)DpToPx(450);
		ground1.getLayoutParams().height = (int)DpToPx(683);
		findViewById(R.id.hero).getLayoutParams().width = (int)DpToPx(40);
		findViewById(R.id.hero).getLayoutParams().height = (int)DpToPx(40);
		findViewById(R.id.arrow_left).getLayoutParams().width = (int)DpToPx(80);
		findViewById(R.id.arrow_left).getLayoutParams().height = (int)DpToPx(80);
		findViewById(R.id.arrow_right).getLayoutParams().width = (int)DpToPx(80);
		findViewById(R.id.arrow_right).getLayoutParams().height = (int)DpToPx(80);
		findViewById(R.id.arrow_center).getLayoutParams().width = (int)DpToPx(80);
		findViewById(R.id.arrow_center).getLayoutParams().height = (int)DpToPx(80);
		findViewById(R.id.water).getLayoutParams().width = (int)DpToPx(50);
		findViewById(R.id.water).getLayoutParams().height = (int)DpToPx(50);
		findViewById(R.id.time).getLayoutParams().width = (int)DpToPx(18);
		findViewById(R.id.time).getLayoutParams().height = (int)DpToPx(25);
		findViewById(R.id.coin0).getLayoutParams().width = (int)DpToPx(20);
		findViewById(R.id.coin0).getLayoutParams().height = (int)DpToPx(20);
		findViewById(R.id.coin1).getLayoutParams().width = (int)DpToPx(20);
		findViewById(R.id.coin1).getLayoutParams().height = (int)DpToPx(20);
		findViewById(R.id.coin2).getLayoutParams().width = (int)DpToPx(20);
		findViewById(R.id.coin2).getLayoutParams().height = (int)DpToPx(20);
		// Time text
		((TextView)findViewById(R.id.txt_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(24));
		FrameLayout.LayoutParams l1 = ((FrameLayout.LayoutParams)findViewById(R.id.txt_time).getLayoutParams());
		l1.setMargins((int)DpToPx(7), 0, 0, 0);
		findViewById(R.id.txt_time).setLayoutParams(l1);
		// Buttons text
		((TextView)findViewById(R.id.btn_sign)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(28));
		((TextView)findViewById(R.id.btn_leaderboard)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(28));
		((TextView)findViewById(R.id.btn_sound)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(18));
		((TextView)findViewById(R.id.btn_start)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(22));
		((TextView)findViewById(R.id.btn_exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(18));
		((TextView)findViewById(R.id.btn_home)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(28));
		((TextView)findViewById(R.id.btn_start2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(28));
		// Result section
		((TextView)findViewById(R.id.txt_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(40));
		((TextView)findViewById(R.id.txt_high_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				DpToPx(20));
	}
	
	/**
	 * Begins a run by resetting state, placing all objects and posting MOVE and TIMER; it is
	 * reached from both start buttons.
	 */
	void START() {
		// Show game section
		show_section(R.id.game);
		// Show play button
		findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
		((ToggleButton)findViewById(R.id.btn_play)).setChecked(true);
		// Reset controls
		findViewById(R.id.controls).setAlpha(1f);
		// Reset hero
		anim_hero.stop();
		hero.setScaleX(1f);
		hero.setScaleY(1f);
		hero.setRotation(0f);
		// Reset variables
		score = 0;
		// Each run starts with 20 seconds on the clock.
		t = 20;
		jump_now = false;
		hero_position = 1;
		game_paused = false;
		// Makes the first center board placed below the tall start platform.
		first_board = true;
		// Set time
		((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));
		// Water
		findViewById(R.id.water).setX(-1000);
		// Parks the splash view far off screen until a fall moves it under the hero.
		findViewById(R.id.water).setY(-1000);
		// Mess
		findViewById(R.id.mess).setVisibility(View.GONE);
		// Get Width and Height of the screen
		screen_width = findViewById(R.id.all).getWidth();
		screen_height = findViewById(R.id.all).getHeight();
		// Ground position
		ground0.setY(screen_height - ground0.getHeight());
		// Stacks the second ground tile directly above the first so the two can leapfrog while
		// scrolling.
		ground1.setY(ground0.getY() - ground1.getHeight());
		// Set hero X position
		hero.setX((screen_width - hero.getWidth()) / 2);
		// Set boards position and size
		y_pos0 = 0;
		// Starts the center column one screen lower than the others, rounded up to whole 100-step
		// units. Example on a 1080x1920 screen: DpToPx(100)=384, 1920/384=5, so y_pos1=1920 and
		// the 12-step platform (2304 px plus a 192 px gap) is placed at Y -576.
		y_pos1 = (float)Math.ceil(screen_height / DpToPx(boards_step * 2)) * DpToPx(boards_step * 2);
		y_pos2 = 0;
		
		findViewById(R.id.coin0).setX((screen_width * 0.5f - 
				findViewById(R.id.coin0).getWidth() * 0.5f) - DpToPx(boards_distance));
		findViewById(R.id.coin1).setX((screen_width * 0.5f - 
				findViewById(R.id.coin1).getWidth() * 0.5f));
		findViewById(R.id.coin2).setX((screen_width * 0.5f - 
				findViewById(R.id.coin2).getWidth() * 0.5f) + DpToPx(boards_distance));
		
		// Boards 0-4 form the left column with tag 0; the tag picks which y_pos counter
		// random_board uses.
		for (int i = 0; i < num_boards; i++) {
			boards.get(i).setX(screen_width * 0.5f - DpToPx(board_width) * 0.5f 
					- DpToPx(boards_distance));
			boards.get(i).setTag(0);
			random_board(i);
		}
		// Boards 5-9 form the center column with tag 1.
		for (int i = num_boards; i < num_boards * 2; i++) {
			boards.get(i).setX(screen_width * 0.5f - DpToPx(board_width) * 0.5f);
			boards.get(i).setTag(1);
			random_board(i);
		}
		// Boards 10-14 form the right column with tag 2.
		for (int i = num_boards * 2; i < num_boards * 3; i++) {
			boards.get(i).setX(screen_width * 0.5f - DpToPx(board_width) * 0.5f
					+ DpToPx(boards_distance));
			boards.get(i).setTag(2);
			random_board(i);
		}
		
		// Set coins position
		for (int i = 0; i < coins.size(); i++) {
			// Gives each coin a random start height above the screen and makes any coin hidden in
			// the last run visible again.
			random_coin(i);
		}
		findViewById(R.id.coin0).setX(screen_width / 2
				- findViewById(R.id.coin0).getWidth() / 2 - DpToPx(boards_distance));
		findViewById(R.id.coin1).setX(screen_width / 2 
				- findViewById(R.id.coin1).getWidth() / 2);
		findViewById(R.id.coin2).setX(screen_width / 2 
				- findViewById(R.id.coin2).getWidth() / 2 + DpToPx(boards_distance));
		
		// Set time position
		random_time();
		
		// Add starting sound
		if (!sp.getBoolean("mute", false) && isForeground) {
			// Sound effects play only when not muted and when the activity is in the foreground;
			// the same guard is used for every sound below.
			sndpool.play(snd_go, 0.2f, 0.2f, 0, 0, 1.0f);
		}
		
		// Start animation
		anim_controls = ObjectAnimator.ofFloat(findViewById(R.id.controls), "alpha", 0.0f);
		// Controls stay fully visible for 3 seconds, then fade to transparent over 1 second.
		anim_controls.setStartDelay(3000);
		anim_controls.setDuration(1000);
		anim_controls.start();
		anim_hero.start();
		// Start moving
		h.postDelayed(TIMER, 1000);
		// TIMER first fires after a full second, while MOVE starts almost immediately.
		h.postDelayed(MOVE, 10);
	}
	
	/**
	 * Recycles board i to the top of its column with a new image and height, keeping the column
	 * gap of one step above the previous board.
	 */
	void random_board(int i) {
		// Scale reset
		boards.get(i).setScaleX(1f);
		boards.get(i).setScaleY(1f);
		// Random size and image
		ViewGroup.LayoutParams l = boards.get(i).getLayoutParams();
		l.width = (int)DpToPx(board_width);
		// Tags are boxed Integers, so equals(1) matches the center column. The start platform is
		// disabled so landing on it gives no squash and no sound.
		if (first_board && boards.get(i).getTag().equals(1)) {
			first_board = false;
			boards.get(i).setEnabled(false);
			boards.get(i).setImageResource(R.drawable.board0);
			l.height = (int)DpToPx(boards_step * 12);
		} else {
			boards.get(i).setEnabled(true);
			// Rounding random*5 gives 0-5, with 0 and 5 half as likely as 1-4: 0 covers [0,0.5)
			// and 5 covers [4.5,5]. Cases 0-2 are 2 steps tall and cases 3-5 are 4 steps tall.
			switch ((int)Math.round(Math.random() * 5)) {
				case 0:
					boards.get(i).setImageResource(R.drawable.board1);
					l.height = (int)DpToPx(boards_step * 2);
					break;
				case 1:
					boards.get(i).setImageResource(R.drawable.board2);
					l.height = (int)DpToPx(boards_step * 2);
					break;
				case 2:
					boards.get(i).setImageResource (R.drawable.board3);
					l.height = (int)DpToPx(boards_step * 2);
					break;
				case 3:
					boards.get(i).setImageResource(R.drawable.board4);
					l.height = (int)DpToPx(boards_step * 4);
					break;
				case 4:
					boards.get(i).setImageResource(R.drawable.board5);
					l.height = (int)DpToPx(boards_step * 4);
					break;
				case 5:
					boards.get(i).setImageResource(R.drawable.board6);
					l.height = (int)DpToPx(boards_step * 4);
					break;
				default:
					break;				
			}
		}
		// Height must be applied before Y, because the position below subtracts l.height.
		boards.get(i).setLayoutParams(l);
		// Set position
		switch ((Integer)boards.get(i).getTag()) {
			case 0:
				// Moves the column top up by this board's height plus one step gap. Example with
				// step 192 px and a 2-step board of 384 px: y_pos0 drops by 576 and the board's
				// top is placed there.
				y_pos0 -= l.height + DpToPx(boards_step);
				boards.get(i).setY(y_pos0);
				break;
			case 1:
				y_pos1 -= l.height + DpToPx(boards_step);
				boards.get(i).setY(y_pos1);
				break;
			case 2:
				y_pos2 -= l.height + DpToPx(boards_step);
				boards.get(i).setY(y_pos2);
				break;
			default:
				break;
		}
	}
	
	void random_coin(int i) {
		// Places the coin between a quarter and one and a quarter screen heights above the top.
		// Example with height 1920: Y falls in (-2400, -480].
		coins.get(i).setY((float)(-screen_height / 4 - Math.random() * screen_height));
		coins.get(i).setVisibility(View.VISIBLE);
	}
	
	void random_time() {
		// Rounding random*2 picks the center lane about half the time and each side lane about a
		// quarter.
		switch ((int)Math.round(Math.random() * 2)) {
			case 0:
				findViewById(R.id.time).setX(screen_width / 2 
					- findViewById(R.id.time).getWidth() / 2 - DpToPx(boards_distance));
				break;
			case 1:
				findViewById(R.id.time).setX(screen_width / 2 
					- findViewById(R.id.time).getWidth() / 2);
				break;
			case 2:
				findViewById(R.id.time).setX(screen_width / 2 
					- findViewById(R.id.time).getWidth() / 2 + DpToPx(boards_distance));
				break;
			default:
				break;
		}
		// With more than 30 seconds left the icon is parked three screens up, so it arrives later
		// than usual.
		if (t > 30) {
			findViewById(R.id.time).setY(-screen_height * 3);
		} else {
			// Otherwise it starts between one and one and a half screens above the top.
			findViewById(R.id.time).setY((float)(-screen_height - Math.random() * screen_height * 0.5));
		}
		findViewById(R.id.time).setVisibility(View.VISIBLE);
	}

	/**
	 * Starts a 500 ms jump to the lane of the touched button; while it runs, MOVE skips board
	 * collision and the fall check, so the hero can cross gaps.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// Only a fresh press counts, and not during a jump or pause. btn_play is hidden after a
		// fall or time-up, so that visibility check locks the controls once a run is ending.
		if (event.getAction() == MotionEvent.ACTION_DOWN && 
				!jump_now && !game_paused && 
				findViewById(R.id.btn_play).getVisibility() == View.VISIBLE) {
			jump_now = true;
			// Animation relocate
			ObjectAnimator anim_position = null;
			// A rotation that stays at 0 is used when the lane does not change, so the set below
			// always has three animators.
			ObjectAnimator anim_rotation = ObjectAnimator.ofFloat(hero, "rotation", 0f, 0f, 0f);
			switch (v.getId()) {
				case R.id.btn_left:
					anim_position = ObjectAnimator.ofFloat(hero, "x", screen_width / 2 
							- DpToPx(boards_distance) - hero.getWidth() / 2);
					// Tilts toward the move direction only when actually changing lanes; pressing
					// the current lane gives a straight hop.
					if (hero_position != 0) {
						anim_rotation = ObjectAnimator.ofFloat(hero, "rotation", 
								0f, -20f, 0f);
					}
					hero_position = 0;
					break;
				case R.id.btn_center:
					anim_position = ObjectAnimator.ofFloat(hero, "x", 
							screen_width / 2 - hero.getWidth() / 2);
					if (hero_position == 0) {
						anim_rotation = ObjectAnimator.ofFloat(hero, "rotation", 
								0f, 20f, 0f);
					} else if (hero_position == 2) {
						anim_rotation = ObjectAnimator.ofFloat(hero, "rotation", 
								0f, -20f, 0f);
					}
					hero_position = 1;
					break;
				case R.id.btn_right:
					anim_position = ObjectAnimator.ofFloat(hero, "x", screen_width / 2  
							+ DpToPx(boards_distance) - hero.getWidth() / 2);
					if (hero_position != 2) {
						anim_rotation = ObjectAnimator.ofFloat(hero, "rotation", 
								0f, 20f, 0f);
					}
					hero_position = 2;
					break;
				default:
					break;
			}
			// Scale animation
			AnimatorSet anim_scale = new AnimatorSet();
			// Grows the hero to 1.5x and back to suggest height during the jump.
			anim_scale.playTogether(ObjectAnimator.ofFloat(hero, "scaleX", 1.0f, 1.5f, 1f),
					ObjectAnimator.ofFloat(hero, "scaleY", 1.0f, 1.5f, 1f));
			// Run all animations together
			List<Animator> anim_list = new ArrayList<>();
			anim_list.add(anim_position);
			anim_list.add(anim_scale);
			anim_list.add(anim_rotation);
			anim_jump = new AnimatorSet();
			anim_jump.playTogether(anim_list);
			// The set's duration overrides the duration of each child animator.
			anim_jump.setDuration(500);
			// Start animation
			anim_jump.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					anim_hero.stop();
					if (!sp.getBoolean("mute", false) && isForeground) {
						sndpool.play(snd_jump, 0.2f, 0.2f, 0, 0, 1.0f);
					}
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					// Clearing the flag on end, including on cancel, lets the next MOVE tick test
					// for a board under the landing spot.
					jump_now = false;
					anim_hero.start();
				}
			});
			anim_jump.start();
		}
		// Returns false so the press is not consumed by this listener.
		return false;
	}

	/**
	 * Handles button presses by view id; it is public with a View argument so layout click
	 * bindings can reach it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_play:
				// The toggle's checked state means playing; unchecking sets game_paused, which
				// MOVE and TIMER both test.
				if (((ToggleButton)v).isChecked()) {
					game_paused = false;
					anim_hero.start();
				} else {
					game_paused = true;
					anim_hero.stop();
				}
				break;
			case R.id.btn_sign:
				if (getApiClient().isConnected()) {
					// Called directly after signing out so the button label resets to sign-in.
					signOut();
					onSignInFailed();
				} else {
					beginUserInitiatedSignIn();
				}
				break;
			case R.id.btn_leaderboard:
				// The flag is read by onSignInSucceeded, which runs here directly or later once
				// the sign-in flow finishes.
				show_leaderboard = true;
				if (getApiClient().isConnected()) {
					onSignInSucceeded();
				} else {
					beginUserInitiatedSignIn();
				}
				break;
			case R.id.btn_sound:
				// The label names the action the button will take: btn_mute while sound is on and
				// btn_sound while muted.
				if (sp.getBoolean("mute", false)) {
					ed.putBoolean("mute", false);
					mp.setVolume(0.2f, 0.2f);
					((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_mute));
				} else {
					ed.putBoolean("mute", true);
					mp.setVolume(0f, 0f);
					((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
				}
				ed.commit();
				break;
			case R.id.btn_start:
			case R.id.btn_start2:
				START();
				break;
			case R.id.btn_exit:
				finish();
				break;
			// Tapping the result section returns to the main menu.
			case R.id.result:
				show_section(R.id.main);
				break;
			case R.id.btn_home:
				show_section(R.id.main);
				break;
		}
	}
	
	// Main game loop
	Runnable MOVE = new Runnable() {
		// One frame of the game: moves boards, the time icon, coins and ground, and tests hero
		// contact with each. It reposts itself every 10 ms, except on a fall, when it returns
		// before reposting and so stops the loop.
		@Override
		public void run() {		
			// While paused nothing moves, but the loop still reposts itself.
			if (!game_paused) {
				// Boards
				boolean hero_live = false;
				int i;
				for (i = 0; i < boards.size(); i++) {
					// Each board is moved before its own collision test, so the test uses its new
					// position.
					boards.get(i).setY(boards.get(i).getY() + DpToPx(speed));
					// A board whose top has passed the bottom edge is recycled to the top of its
					// column.
					if (boards.get(i).getY() > screen_height) {
						random_board(i);
					}
			        // Check collision
					if (!jump_now && !hero_live) {
						// Hero box shrunk by 15 units on each side, so the hero must be well
						// inside a board to count as standing on it.
						Rect r1 = new Rect((int)(hero.getX() + DpToPx(15)),
								(int)(hero.getY() + DpToPx(15)), 
								(int)(hero.getX() + hero.getWidth() - DpToPx(15)),
								(int)(hero.getY() + hero.getHeight() - DpToPx(15)));
						// Board box shrunk by 3 units per side.
						Rect r2 = new Rect((int)(boards.get(i).getX() + DpToPx(3)),
								(int)(boards.get(i).getY() + DpToPx(3)), 
								(int)(boards.get(i).getX() + boards.get(i).getWidth() - DpToPx(3)),
								(int)(boards.get(i).getY() + boards.get(i).getHeight() - DpToPx(3)));
						// Rect.intersect changes r1, so both rectangles are rebuilt for each
						// board. Once one board is found, hero_live skips the test for the rest.
						if (r1.intersect(r2)) {
							hero_live = true;
							// A board reacts only on first contact: it is disabled here, so
							// standing on it over later frames gives no repeated squash or sound.
							if (boards.get(i).isEnabled()) {
								boards.get(i).setEnabled(false);
								AnimatorSet anim = new AnimatorSet();
								anim.playTogether(
									ObjectAnimator.ofFloat(boards.get(i), "scaleX", 1f, 0.95f, 1f),
									ObjectAnimator.ofFloat(boards.get(i), "scaleY", 1f, 0.95f, 1f));
								anim.setDuration(300);
								anim.start();
								if (!sp.getBoolean("mute", false) && isForeground) {
									sndpool.play(snd_board, 0.8f, 0.8f, 0, 0, 1.0f);
								}
							}
						}
					}
				}
				
				// Live or Die
				if (!hero_live && !jump_now) {
					// After time-up, t is 0 and the time message is already shown, so a later fall
					// skips the game-over message and its sound.
					if (t != 0) {
						((TextView)findViewById(R.id.mess)).setText(R.string.game_over);
						findViewById(R.id.mess).setVisibility(View.VISIBLE);
						if (!sp.getBoolean("mute", false) && isForeground) {
							sndpool.play(snd_info, 1f, 1f, 0, 0, 1.0f);
						}
					}
					// The hero shrinks to nothing while the splash appears at its center.
					anim_die = new AnimatorSet();
					anim_die.playTogether(ObjectAnimator.ofFloat(hero, "scaleX", 0f),
							ObjectAnimator.ofFloat(hero, "scaleY", 0f));
					anim_die.setDuration(200);
					anim_die.start();
					// Water effect
					findViewById(R.id.water).setX(hero.getX() + hero.getWidth() / 2 - 
							findViewById(R.id.water).getWidth() / 2);
					findViewById(R.id.water).setY(hero.getY() + hero.getHeight() / 2 - 
							findViewById(R.id.water).getHeight() / 2);
					anim_water.stop();
					anim_water.start();
					if (!sp.getBoolean("mute", false) && isForeground) {
						sndpool.play(snd_water, 0.4f, 0.4f, 0, 0, 1.0f);
					}
					// Disable hero
					anim_hero.stop();
					hero.setEnabled(false);
					// Hiding btn_play also blocks onTouch for the rest of the run.
					findViewById(R.id.btn_play).setVisibility(View.GONE);
					// Remove callbacks
					h.removeCallbacks(TIMER);
					// Stop after 3 seconds
					h.postDelayed(STOP, 3000);
					// Reset time
					t = 0;
					// Returning here skips the repost at the end, ending MOVE; t was set to 0 so
					// no later time icon adds time.
					return;
				}
				
				// Time
				findViewById(R.id.time).setY(findViewById(R.id.time).getY() + DpToPx(speed));
				// When the icon scrolls past the bottom, random_time places it above the screen
				// again and makes it visible.
				if (findViewById(R.id.time).getY() > screen_height) {
					random_time();
				}
				// Collision with time icon. Once time is up, icons add no time.
				if (t > 0 && findViewById(R.id.time).getVisibility() == View.VISIBLE) {
					// Hero box for items is shrunk by 10 units per side, a looser fit than for
					// boards.
					Rect r1 = new Rect((int)(hero.getX() + DpToPx(10)),
							(int)(hero.getY() + DpToPx(10)), 
							(int)(hero.getX() + hero.getWidth() - DpToPx(10)),
							(int)(hero.getY() + hero.getHeight() - DpToPx(10)));
					Rect r2 = new Rect((int)(findViewById(R.id.time).getX() + DpToPx(3)),
							(int)(findViewById(R.id.time).getY() + DpToPx(3)), 
							(int)(findViewById(R.id.time).getX() + 
									findViewById(R.id.time).getWidth() - DpToPx(3)),
							(int)(findViewById(R.id.time).getY() + 
									findViewById(R.id.time).getHeight() - DpToPx(3)));
					if (r1.intersect(r2)) {
						findViewById(R.id.time).setVisibility(View.GONE);
						// Adds add_time seconds. Example: 7 seconds left becomes 17, and the icon
						// stays hidden until random_time reuses it.
						t += add_time;
						((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));
						if (!sp.getBoolean("mute", false) && isForeground) {
							sndpool.play(snd_time, 0.5f, 0.5f, 0, 0, 1.0f);
						}
					}
				}
				
				// Coins
				for (i = 0; i < coins.size(); i++) {
					// Coins scroll at the same speed and are respawned above once they pass the
					// bottom.
					coins.get(i).setY(coins.get(i).getY() + DpToPx(speed));
					if (coins.get(i).getY() > screen_height) {
						random_coin(i);
					}
					// Collision with coins
					if (coins.get(i).getVisibility() == View.VISIBLE) {
						Rect r1 = new Rect((int)(hero.getX() + DpToPx(10)),
								(int)(hero.getY() + DpToPx(10)), 
								(int)(hero.getX() + hero.getWidth() - DpToPx(10)),
								(int)(hero.getY() + hero.getHeight() - DpToPx(10)));
						Rect r2 = new Rect((int)(coins.get(i).getX() + DpToPx(3)),
								(int)(coins.get(i).getY() + DpToPx(3)), 
								(int)(coins.get(i).getX() + coins.get(i).getWidth() - DpToPx(3)),
								(int)(coins.get(i).getY() + coins.get(i).getHeight() - DpToPx(3)));
						if (r1.intersect(r2)) {
							coins.get(i).setVisibility(View.GONE);
							// Score only grows here, by 5 per coin.
							score += 5;
							if (!sp.getBoolean("mute", false) && isForeground) {
								sndpool.play(snd_coin, 0.3f, 0.3f, 0, 0, 1.0f);
							}
						}
					}
				}
				
				// Y positions
				y_pos0 += DpToPx(speed);
				// The column tops move with the boards so newly recycled boards keep stacking
				// directly above the visible ones.
				y_pos1 += DpToPx(speed);
				y_pos2 += DpToPx(speed);
				
				// Ground Moving
				ground0.setY(ground0.getY() + DpToPx(speed));
				// When one ground tile passes the bottom it is placed directly above the other,
				// giving a seamless scroll with two tiles.
				ground1.setY(ground1.getY() + DpToPx(speed));
				// Compares against the tile's top, so a tile only moves once it is fully off
				// screen.
				if (ground0.getY() > screen_height) {
					ground0.setY(ground1.getY() - ground0.getHeight());
				}
				if (ground1.getY() > screen_height) {
					ground1.setY(ground0.getY() - ground1.getHeight());
				}
			}
			
			// Next loop
			h.postDelayed(MOVE, 10);
		}
	};
	
	/**
	 * Counts down one second per tick while not paused; a paused tick just reposts itself.
	 */
	Runnable TIMER = new Runnable() {
		@Override
		public void run() {
			if (!game_paused) {
				t--;
				((TextView)findViewById(R.id.txt_time)).setText(String.valueOf(t));
				// At zero the timer stops and the controls lock, but MOVE keeps scrolling until
				// the hero's board passes out from under it and the fall branch calls STOP.
				if (t == 0) {
					h.removeCallbacks(TIMER);
					findViewById(R.id.btn_play).setVisibility(View.GONE);
					hero.setEnabled(false);
					((TextView)findViewById(R.id.mess)).setText(R.string.time);
					findViewById(R.id.mess).setVisibility(View.VISIBLE);
					if (!sp.getBoolean("mute", false) && isForeground) {
						sndpool.play(snd_time_up, 1f, 1f, 0, 0, 1.0f);
					}
					return;
				}
			}
			// Reached after a normal or paused tick, but not after time-up.
			h.postDelayed(TIMER, 1000);
		}
	};
	
	// Stop game
	Runnable STOP = new Runnable() {
		// Posted 3 seconds after a fall: shows results, stops all loops, saves and submits the
		// best score, then requests an interstitial.
		@Override
		public void run() {
			// Show result screen
			show_section(R.id.result);
			// Remove callbacks
			h.removeCallbacks(MOVE);
			h.removeCallbacks(STOP);
			h.removeCallbacks(TIMER);
			anim_controls.cancel();
			// Score
			if (score > sp.getInt("score", 0)) {
				// Only a higher score replaces the stored best, which starts at 0 when absent.
				ed.putInt("score", score);
				ed.commit();
			}
			((TextView)findViewById(R.id.txt_result)).setText(getString(R.string.score) + " " + score);
			((TextView)findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score) + " " + sp.getInt("score", 0));
			// Submit score
			if (getApiClient().isConnected()) {
				// Submits the stored best rather than this run's score, and only when the Games
				// client is already connected.
				Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id),
						sp.getInt("score", 0));
			}
			// Add sound
			if (!sp.getBoolean("mute", false) && isForeground) {
				sndpool.play(snd_result, 0.7f, 0.7f, 0, 0, 1.0f);
			}
			// Run interstitial ad
			add_admob_interstitial();
		}
	};
	
	/**
	 * Back steps down from game or result to the main menu, and only leaves the activity from the
	 * main menu.
	 */
	@Override
	public void onBackPressed() {
		switch (current_section) {
			case R.id.main:
				super.onBackPressed();
				break;
			// Leaving mid-run cancels all three loops and any running animations, so no result
			// screen appears later. anim_controls is set whenever START shows the game section.
			case R.id.game:
				show_section(R.id.main);
				// Remove callbacks
				h.removeCallbacks(MOVE);
				h.removeCallbacks(STOP);
				h.removeCallbacks(TIMER);
				// Cancel animations
				if (anim_jump != null) {
					anim_jump.cancel();
				}
				if (anim_die != null) {
					anim_die.cancel();
				}
				anim_controls.cancel();
				break;
			case R.id.result:
				show_section(R.id.main);
				break;
		}
	}
	
	/**
	 * Hides all three sections and then shows the requested one, so exactly one is visible.
	 */
	void show_section(int section) {
		current_section = section;
		findViewById(R.id.main).setVisibility(View.GONE);
		findViewById(R.id.game).setVisibility(View.GONE);
		findViewById(R.id.result).setVisibility(View.GONE);
		findViewById(current_section).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		// Remove callbacks
		h.removeCallbacks(MOVE);
		h.removeCallbacks(STOP);
		h.removeCallbacks(TIMER);
		// Stop music and release resources
		mp.release();
		// Release soundpool
		sndpool.release();
		// Admob
		if (adMob_smart != null) {
			adMob_smart.destroy();
		}
		// Call super
		super.onDestroy();
	}
	
	/**
	 * Silences the music in the background and, through isForeground, stops new sound effects.
	 */
	@Override
	protected void onPause() {
		isForeground = false;
		mp.setVolume(0f, 0f);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Music comes back at 0.2 unless the player muted it.
		isForeground = true;
		if (!sp.getBoolean("mute", false) && isForeground) {
			mp.setVolume(0.2f, 0.2f);
		}
	}

	// DP To PX
	float DpToPx(float dp) {
		// Scales by the longer screen side divided by 500, ignoring density. Example: on
		// 1080x1920, DpToPx(50)=1920*50/500=192 px.
		return (Math.max(getResources().getDisplayMetrics().widthPixels, 
			getResources().getDisplayMetrics().heightPixels) * dp) 
				/ 500f;
	}
	
	// Works only in Android 4.4 (KitKat) and later
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void hide_navigation_bar() {
		// The immersive sticky flags exist only from KitKat on; older versions keep the normal
		// bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility
			(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
			View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	/**
	 * Reapplies immersive mode whenever the window regains focus, for example after a dialog or
	 * returning to the app.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			hide_navigation_bar();
		}
	}

	// Google Play Services
	@Override
	public void onSignInSucceeded() {
		((Button)findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));
		// Leaderboard requested: submits the stored best and opens the leaderboard screen before
		// loading scores.
		if (show_leaderboard) {
			// Submit score
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id),
					sp.getInt("score", 0));
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), 
					getString(R.string.leaderboard_id)), 9999);
		}
		// Get the score if it's higher than local score
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), getString(R.string.leaderboard_id),
				LeaderboardVariant.TIME_SPAN_ALL_TIME,
				LeaderboardVariant.COLLECTION_PUBLIC)
		.setResultCallback(
			new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
				@Override
				public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
					// Applies a server score only when the result exists, the status is OK and the
					// player has an entry. A higher all-time public score overwrites the local
					// best.
					if (scoreResult != null) {
						if (scoreResult.getStatus().getStatusCode() == 
								GamesStatusCodes.STATUS_OK) {
							if (scoreResult.getScore() != null) {
								if ((int)scoreResult.getScore()
										.getRawScore() > sp.getInt("score", 0)) {
									ed.putInt("score", (int)scoreResult.getScore()
										.getRawScore());
									ed.commit();
								}
							}
						}
					}
				}
		});
		// Finish
		show_leaderboard = false;
	}
	/**
	 * Also used after a sign-out to reset the button and drop any pending leaderboard request.
	 */
	@Override
	public void onSignInFailed() {
		((Button)findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));
		show_leaderboard = false;
	}
	
	// Add Admob to layouts
	void add_admob_smart() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// Requests a banner only when some active network is reported; otherwise adMob_smart stays
		// null, which onDestroy checks.
		if (cm.getActiveNetworkInfo() != null) {
			adMob_smart = new AdView(this);
			adMob_smart.setAdUnitId(getString(R.string.adMob_smart));
			adMob_smart.setAdSize(AdSize.SMART_BANNER);
			((ViewGroup)findViewById(R.id.admob)).addView(adMob_smart);
			AdRequest.Builder builder = new AdRequest.Builder();
			adMob_smart.loadAd(builder.build());
		}
	}
	
	void add_admob_interstitial() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			// A new interstitial is created and loaded after each run.
			adMob_interstitial = new InterstitialAd(this);
			adMob_interstitial.setAdUnitId(getString(R.string.adMob_interstitial));
			AdRequest.Builder builder = new AdRequest.Builder();
			adMob_interstitial.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			      super.onAdLoaded();
			      // Shows the ad only if the player has not started another run while it loaded.
			      if (current_section != R.id.game) {
			    	  adMob_interstitial.show();			    	  
			      }
			    }
			});
			adMob_interstitial.loadAd(builder.build());
		}
	}
	
}
