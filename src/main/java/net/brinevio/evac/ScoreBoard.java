package net.brinevio.evac;

/**
 * The leaderboards, kept here: the best score submitted to each board, -1 while none was.
 */
final class ScoreBoard {
    private static final int[] best = { -1 };

    /** Keeps score when it beats the board's best. */
    static void submitScore(int board, int score) {
        if (score > best[board]) {
            best[board] = score;
        }
    }

    static int getScore(int board) {
        return best[board];
    }
}
