/*
 * Drives the Main activity under Robolectric by clicking and touching its views, then running the
 * paused main looper with its own clock helpers, so the game's scheduled ticks, countdown and
 * animations happen in a known order. The menu tests cover mute kept in preferences, sign-in,
 * leaderboard, exit, the banner and lifecycle silencing. The round tests cover layout, jumps, the
 * loop's moving, recycling and collecting, the timer, falling in the water, the interstitial,
 * pause and leaving. The stubbed leaderboard is one static object for the whole run, so scores
 * from earlier tests may remain; assertions use >= or read the synced best first.
 */
package com.lanrario.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Holds the first activity for the whole test; tests that build a new activity replace main
	 * but not this, so lifecycle calls on it reach only the first one.
	 */
	ActivityController<Main> controller;
	Main main;

	@Before
	public void start() {
		// The host's decoder: lets MediaPlayer take the music asset, an hour long, as the shadow's
		// looping can spin at the loop's end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		// setup() takes the activity through create, start and resume, so each test begins on the
		// visible menu with music playing.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	/** Runs the main looper task by task through ms of its clock; idleFor runs on while frames come. */
	static void play(long ms) {
		// A next time of 0 is taken as an empty queue; tasks due after end stay queued for the
		// next call.
		long end = SystemClock.uptimeMillis() + ms;
		while (next() != 0 && next() <= end) {
			step();
		}
		// Moves the clock to exactly end so consecutive calls add up: from uptime 100, play(20)
		// runs tasks due at 105 and 116, then leaves the clock at 120.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
	}

	static long next() {
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
	}

	static void step() {
		// Jumps the clock forward to the next task's time, or not at all when the task is already
		// due, so time never goes back.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next() - SystemClock.uptimeMillis())));
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** Runs the loop until the ground moves: one tick of MOVE. */
	void tick() {
		float y = main.ground0.getY();
		// Bounded at 100 tasks so a loop that never moves the ground cannot hang the test; timer
		// and animation tasks queued in between also run.
		for (int i = 0; i < 100 && main.ground0.getY() == y; i++) {
			step();
		}
	}

	void click(int id) {
		assertTrue(main.findViewById(id).performClick());
	}

	void touch(int id) {
		// Only a down event is sent, with no up, so it reaches touch listeners but never completes
		// a click.
		main.findViewById(id).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	List<?> played() {
		// Reads the SoundPool shadow's private record of play calls by reflection; one entry per
		// sound played.
		return ReflectionHelpers.getField(shadowOf(main.sndpool), "playedSounds");
	}

	float volume() {
		return shadowOf(main.mp).getLeftVolume();
	}

	float columnX(int column) {
		// Columns are 0, 1 and 2 around the screen's centre: with width 480 and a distance of 100
		// px, they fall at 140, 240 and 340.
		return main.screen_width / 2f + (column - 1) * main.DpToPx(main.boards_distance);
	}

	float centreX(View v) {
		return v.getX() + v.getWidth() / 2f;
	}

	long boardBest() {
		LeaderboardScore[] best = new LeaderboardScore[1];
		// The stubbed pending result calls back before returning, so best[0] is already set when
		// read below.
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(main.getApiClient(),
				main.getString(R.string.leaderboard_id), LeaderboardVariant.TIME_SPAN_ALL_TIME,
				LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(r -> best[0] = r.getScore());
		// Gives -1 when nothing was ever submitted to this leaderboard id, as the stub then gives
		// a null score.
		return best[0] == null ? -1 : best[0].getRawScore();
	}

	void coinsAway() {
		for (View coin : main.coins) {
			// Ten screen heights above, far enough that no coin reaches the hero within a test's
			// play time.
			coin.setY(-10 * main.screen_height);
		}
	}

	/** Puts a view where the hero stands, so the next tick meets it. */
	void underHero(View v) {
		v.setX(centreX(main.hero) - v.getWidth() / 2f);
		v.setY(main.hero.getY() + main.hero.getHeight() / 2f - v.getHeight() / 2f);
	}

	@Test
	public void startsOnMenu() {
		assertEquals(View.VISIBLE, visibility(R.id.main));
		assertFalse(main.findViewById(R.id.game).isShown());
		assertFalse(main.findViewById(R.id.result).isShown());
	}

	// Menu

	@Test
	public void soundButtonMutesEffectsAndMusicAndIsKept() {
		assertEquals(0.2f, volume(), 0f);
		click(R.id.btn_sound);
		assertTrue(main.sp.getBoolean("mute", false));
		assertEquals(main.getString(R.string.btn_sound), text(R.id.btn_sound));
		assertEquals(0f, volume(), 0f);
		click(R.id.btn_start);
		touch(R.id.btn_left);
		// With mute on, starting a round and jumping for four seconds must play no effect sound.
		play(4000);
		assertTrue(played().isEmpty());

		// A fresh activity must read mute back from preferences, which persist within the test.
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(main.getString(R.string.btn_sound), text(R.id.btn_sound));
		assertEquals(0f, volume(), 0f);
		click(R.id.btn_sound);
		assertFalse(main.sp.getBoolean("mute", true));
		assertEquals(main.getString(R.string.btn_mute), text(R.id.btn_sound));
		assertEquals(0.2f, volume(), 0f);
		click(R.id.btn_start);
		// Unmuted, starting the round plays exactly one sound.
		assertEquals(1, played().size());
	}

	@Test
	public void signButtonSignsInAndOut() {
		assertEquals(main.getString(R.string.btn_sign_in), text(R.id.btn_sign));
		click(R.id.btn_sign);
		assertTrue(main.getApiClient().isConnected());
		assertEquals(main.getString(R.string.btn_sign_out), text(R.id.btn_sign));
		click(R.id.btn_sign);
		assertFalse(main.getApiClient().isConnected());
		assertEquals(main.getString(R.string.btn_sign_in), text(R.id.btn_sign));
	}

	@Test
	public void leaderboardSignsInSubmitsBestAndOpensBoard() {
		// The local best is written straight through the editor, as if an earlier round had set
		// it.
		main.ed.putInt("score", 40).commit();
		click(R.id.btn_leaderboard);
		assertTrue(main.getApiClient().isConnected());
		// At least, not equal, since the process-wide board may already hold a higher score from
		// another test.
		assertTrue(boardBest() >= 40);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9999, opened.requestCode);
		assertEquals(main.getString(R.string.leaderboard_id),
				opened.intent.getStringExtra("leaderboard_id"));
		// Signed in already: opens again at once.
		click(R.id.btn_leaderboard);
		assertEquals(9999, shadowOf(main).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void signInTakesOnlyAHigherBestFromTheBoard() {
		// Submitted before signing in, so sign-in must pull this higher board score into
		// preferences.
		Games.Leaderboards.submitScore(main.getApiClient(),
				main.getString(R.string.leaderboard_id), 1_000_000);
		click(R.id.btn_sign);
		assertEquals(1_000_000, main.sp.getInt("score", 0));
		click(R.id.btn_sign);
		// After signing out, a local best above the board's must survive the next sign-in.
		main.ed.putInt("score", 2_000_000).commit();
		click(R.id.btn_sign);
		assertEquals(2_000_000, main.sp.getInt("score", 0));
	}

	@Test
	public void exitAndBackOnMenuFinish() {
		click(R.id.btn_exit);
		assertTrue(main.isFinishing());
		// A new activity, since the first one is already finishing.
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void bannerOnlyWithANetwork() {
		ViewGroup admob = main.findViewById(R.id.admob);
		assertEquals(1, admob.getChildCount());
		assertTrue(admob.getChildAt(0) instanceof AdView);
		// The network check happens when the activity is created, so the new one built below must
		// have no banner.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.admob)).getChildCount());
	}

	@Test
	public void backgroundSilencesAndResumeGivesMusicBack() {
		controller.pause();
		assertEquals(0f, volume(), 0f);
		// Starting a round while paused must not play the start sound.
		click(R.id.btn_start);
		assertTrue(played().isEmpty());
		controller.resume();
		assertEquals(0.2f, volume(), 0f);
		controller.pause().stop().destroy();
		// END is the state a released player reaches, so destroy must release the music player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mp).getState());
	}

	// Round

	@Test
	public void startLaysOutTheRound() {
		click(R.id.btn_start);
		assertEquals(View.VISIBLE, visibility(R.id.game));
		assertEquals(View.GONE, visibility(R.id.main));
		assertTrue(((ToggleButton) main.findViewById(R.id.btn_play)).isChecked());
		assertEquals("20", text(R.id.txt_time));
		// Gives the first layout and ticks time to place the views.
		play(20);
		assertEquals(15, main.boards.size());
		for (int i = 0; i < 15; i++) {
			// Boards 0 to 4 sit in column 0, 5 to 9 in column 1 and 10 to 14 in column 2.
			assertEquals(columnX(i / 5), centreX(main.boards.get(i)), 1f);
		}
		// Board 5 is the first board of the middle column, 600 dp tall, and must span the hero
		// from top to bottom.
		View first = main.boards.get(5);
		assertEquals(main.DpToPx(600), first.getHeight(), 1f);
		assertTrue(first.getY() < main.hero.getY()
				&& first.getY() + first.getHeight() > main.hero.getY() + main.hero.getHeight());
		assertEquals(columnX(1), centreX(main.hero), 1f);
		for (View coin : main.coins) {
			assertTrue(coin.getY() + coin.getHeight() < 0);
		}
		assertTrue(main.findViewById(R.id.time).getY() < 0);
		// The controls stay opaque until about 2.9 s into the round and have faded out by about 4
		// s.
		play(2900);
		assertEquals(1f, main.findViewById(R.id.controls).getAlpha(), 0f);
		play(1100);
		assertEquals(0f, main.findViewById(R.id.controls).getAlpha(), 0f);
	}

	@Test
	public void jumpLandsOnTheColumnOnlyOneAtATime() {
		click(R.id.btn_start);
		play(20);
		touch(R.id.btn_left);
		play(200);
		// A second touch 200 ms into the first jump must be ignored, so the hero ends on column 0.
		touch(R.id.btn_right);
		play(400);
		assertEquals(columnX(0), centreX(main.hero), 1f);

		// Back to the menu and a new round, to test pause with the hero back in the middle.
		main.onBackPressed();
		click(R.id.btn_start);
		play(20);
		click(R.id.btn_play);
		// While paused, a jump touch must leave the hero in place.
		touch(R.id.btn_right);
		play(600);
		assertEquals(columnX(1), centreX(main.hero), 1f);
		click(R.id.btn_play);
		// One second left, so the round ends within the next 1.5 s; a touch after the end must
		// also be ignored.
		main.t = 1;
		play(1500);
		assertEquals(View.GONE, visibility(R.id.btn_play));
		touch(R.id.btn_right);
		play(600);
		assertEquals(columnX(1), centreX(main.hero), 1f);
	}

	@Test
	public void loopMovesRecyclesAndCollects() {
		click(R.id.btn_start);
		play(20);
		View board = main.boards.get(0), coin = main.coins.get(0), time = main.findViewById(R.id.time);
		float boardY = board.getY(), coinY = coin.getY(), timeY = time.getY(),
				groundY = main.ground0.getY(), step = main.DpToPx(main.speed);
		tick();
		assertEquals(boardY + step, board.getY(), 0.01f);
		assertEquals(coinY + step, coin.getY(), 0.01f);
		assertEquals(timeY + step, time.getY(), 0.01f);
		assertEquals(groundY + step, main.ground0.getY(), 0.01f);

		// At the bottom edge, the next tick must recycle each of these above the top, with ground0
		// placed directly on top of ground1.
		board.setY(main.screen_height);
		coin.setY(main.screen_height);
		time.setY(main.screen_height);
		main.ground0.setY(main.screen_height);
		tick();
		assertTrue(board.getY() < 0 && coin.getY() < 0 && time.getY() < 0);
		assertEquals(main.ground1.getY() - main.ground0.getHeight(), main.ground0.getY(), 0.01f);

		View fresh = main.boards.get(1);
		assertTrue(fresh.isEnabled());
		underHero(fresh);
		underHero(coin);
		underHero(time);
		// Landing on the board and meeting the coin and the time pickup in one tick add 5 to a
		// score of 0 and add_time to the 20 seconds left.
		tick();
		assertFalse(fresh.isEnabled());
		assertEquals(5, main.score);
		assertEquals(View.GONE, coin.getVisibility());
		assertEquals(View.GONE, time.getVisibility());
		assertEquals(main.add_time + 20, main.t);
		assertEquals(String.valueOf(main.t), text(R.id.txt_time));
	}

	@Test
	public void timerCountsDownAndTimeUpEndsTheRoundOnItsBoard() {
		click(R.id.btn_start);
		// Just over a second takes the countdown from 20 to 19.
		play(1100);
		assertEquals("19", text(R.id.txt_time));
		main.t = 1;
		play(1000);
		assertEquals("0", text(R.id.txt_time));
		assertEquals(main.getString(R.string.time), text(R.id.mess));
		assertEquals(View.GONE, visibility(R.id.btn_play));
		assertEquals(View.VISIBLE, visibility(R.id.game));
		// The result screen comes later, and the time message and zero stay shown.
		play(8000);
		assertEquals("0", text(R.id.txt_time));
		assertEquals(View.VISIBLE, visibility(R.id.result));
		assertEquals(main.getString(R.string.time), text(R.id.mess));
	}

	@Test
	public void waterEndsTheRoundWithResultAndBest() {
		// A best of 3, below this round's score, so it must be replaced.
		main.ed.putInt("score", 3).commit();
		click(R.id.btn_start);
		play(20);
		coinsAway();
		// Only this coin can be met; the loop below then waits up to 15 s for the fall into the
		// water.
		underHero(main.coins.get(0));
		for (int i = 0; i < 1000 && visibility(R.id.mess) != View.VISIBLE; i++) {
			play(15);
		}
		assertEquals(main.getString(R.string.game_over), text(R.id.mess));
		View water = main.findViewById(R.id.water);
		// The splash must be centred on the hero.
		assertEquals(centreX(main.hero), centreX(water), 1f);
		assertEquals(main.hero.getY() + main.hero.getHeight() / 2f,
				water.getY() + water.getHeight() / 2f, 1f);
		// The result shows about three seconds after the message, not before 2.9 s.
		play(2900);
		assertEquals(View.VISIBLE, visibility(R.id.game));
		play(200);
		assertEquals(View.VISIBLE, visibility(R.id.result));
		assertEquals(main.getString(R.string.score) + " 5", text(R.id.txt_result));
		assertEquals(main.getString(R.string.high_score) + " 5", text(R.id.txt_high_result));
		assertEquals(5, main.sp.getInt("score", 0));

		// Signed in, a lower score keeps the best, which is submitted.
		click(R.id.btn_home);
		click(R.id.btn_sign);
		// Read after signing in, since sign-in may have raised the local best from the board.
		int best = main.sp.getInt("score", 0);
		click(R.id.btn_start);
		play(20);
		coinsAway();
		// No coins this time, so the round must end with a score of 0 and keep the best.
		play(6000);
		assertEquals(main.getString(R.string.score) + " 0", text(R.id.txt_result));
		assertEquals(main.getString(R.string.high_score) + " " + best, text(R.id.txt_high_result));
		assertEquals(best, main.sp.getInt("score", 0));
		assertEquals(best, boardBest());
	}

	@Test
	public void interstitialShowsOnlyIfNoNewRoundStarted() {
		boolean[] shown = new boolean[1];
		for (boolean again : new boolean[] {false, true}) {
			click(R.id.btn_start);
			// Runs until the round has ended on its own and the result screen is up.
			for (int i = 0; i < 100_000 && visibility(R.id.result) != View.VISIBLE; i++) {
				step();
			}
			if (again) {
				click(R.id.btn_start2);
			}
			shown[0] = false;
			// Swapped in after the result, so only a show that comes later is recorded.
			main.adMob_interstitial = new InterstitialAd(main) {
				@Override
				public void show() {
					shown[0] = true;
				}
			};
			play(10);
			assertEquals(!again, shown[0]);
			// Back to the menu before the second pass.
			main.onBackPressed();
		}
	}

	@Test
	public void pauseHoldsBoardsAndTimer() {
		click(R.id.btn_start);
		play(20);
		click(R.id.btn_play);
		float y = main.boards.get(0).getY();
		// Two paused seconds must move no board and leave the countdown at 20.
		play(2000);
		assertEquals(y, main.boards.get(0).getY(), 0f);
		assertEquals("20", text(R.id.txt_time));
		click(R.id.btn_play);
		play(1100);
		assertNotEquals(y, main.boards.get(0).getY(), 0f);
		assertEquals("19", text(R.id.txt_time));
	}

	@Test
	public void backAndHomeLeaveForTheMenu() {
		click(R.id.btn_start);
		play(20);
		main.onBackPressed();
		assertEquals(View.VISIBLE, visibility(R.id.main));
		// The abandoned round must not bring up a result later.
		play(8000);
		assertEquals(View.VISIBLE, visibility(R.id.main));
		assertEquals(View.GONE, visibility(R.id.result));

		// 0 stands for the back key; the other two leave by clicking the home button or the result
		// view itself.
		for (int leave : new int[] {0, R.id.btn_home, R.id.result}) {
			click(R.id.btn_start);
			play(8000);
			assertEquals(View.VISIBLE, visibility(R.id.result));
			if (leave == 0) {
				main.onBackPressed();
			} else {
				click(leave);
			}
			assertEquals(View.VISIBLE, visibility(R.id.main));
			assertEquals(View.GONE, visibility(R.id.result));
		}
		// None of these ways out finishes the activity.
		assertFalse(main.isFinishing());
	}
}
