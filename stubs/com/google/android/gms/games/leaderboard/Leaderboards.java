// Stand-in for the games services leaderboards: no server here, so the best score submitted to
// each leaderboard id is kept in memory for as long as the process lives.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
	private final Map<String, Long> best = new HashMap<>();

	public static class LoadPlayerScoreResult {
		private final LeaderboardScore score;

		LoadPlayerScoreResult(LeaderboardScore score) {
			this.score = score;
		}

		public Status getStatus() {
			return new Status(GamesStatusCodes.STATUS_OK);
		}

		public LeaderboardScore getScore() {
			return score;
		}
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		// Keeps the higher score and accepts calls from a client that is not connected, whereas
		// the library needs a connected client.
		best.merge(leaderboardId, score, Math::max);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
				.putExtra("leaderboard_id", leaderboardId);
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
			GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
		Long score = best.get(leaderboardId);
		return new PendingResult<>(new LoadPlayerScoreResult(
				score == null ? null : new LeaderboardScore(score)));
	}
}
