/*
 * Reads the title and the board id at the same leaderboardIndex, so the two arrays must line up
 * and both reach that index. The rank is always 1 because only the one score is read. Back uses id
 * 1, which Screen turns into a quit.
 */
package net.brinevio.evac;

/**
 * The HALL OF FAME: the title of the style's leaderboard and the best total kept on it.
 */
public final class ScoresScreen extends Screen {
    static ScoresScreen instance = new ScoresScreen();

    @Override
    protected final void onBuild(Group page) {
        page.setLayout(new Vector2(MenuStyle.rowSpacing, 2));
        addText(page, MenuStyle.leaderboardTitles[MenuStyle.leaderboardIndex], MenuStyle.headerFont, MenuStyle.titleColor, Point.create(0, 1));
        int score = ScoreBoard.getScore(MenuStyle.leaderboardIds[MenuStyle.leaderboardIndex]);
        // A board with nothing submitted has no rows.
        if (score >= 0) {
            Group row = addRow(page, new Vector2(MenuStyle.rowPadding, 1), Point.create(0, 1));
            addText(row, "1.", MenuStyle.scoreFont, MenuStyle.rankColor, Point.DEFAULT);
            addText(row, String.valueOf(score), MenuStyle.scoreFont, MenuStyle.scoreColor, Point.DEFAULT);
        }
    }

    @Override
    protected final void onAttach(Group root) {
        addBackButton(root, 1);
    }
}
