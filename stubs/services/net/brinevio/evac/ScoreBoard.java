// Stands in for the leaderboard service (not rebuilt): it keeps what was submitted, across starts.
package net.brinevio.evac;

import android.content.Context;
import android.content.SharedPreferences;

import mojo.Platform;

/**
 * The leaderboards, kept in the app's private storage: the best score submitted to each board, -1
 * while none was.
 */
final class ScoreBoard {
    private static SharedPreferences boards() {
        return Platform.context.getSharedPreferences("leaderboards", Context.MODE_PRIVATE);
    }

    /** Keeps score when it beats the board's best. */
    static void submitScore(int board, int score) {
        if (score > getScore(board)) {
            boards().edit().putInt("board" + board, score).apply();
        }
    }

    static int getScore(int board) {
        return boards().getInt("board" + board, -1);
    }
}
