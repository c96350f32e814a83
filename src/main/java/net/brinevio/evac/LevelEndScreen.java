/*
 * Runs the end-of-level sequence in three phases driven by phase and timer. Phase 0 keeps the game
 * updating and drawing for 40 updates under a fill that ramps with the timer. Phase 1 suspends the
 * game and reveals one text row every 20 updates, each with a sound. Phase 2 waits for input, then
 * shows the level's story screen after a win or returns to backScene.
 */
package net.brinevio.evac;

import mojo.Application;
import mojo.Font;
import mojo.GlState;
import mojo.Colors;
import mojo.Graphics;
import mojo.TextImage;
import mojo.NumberFormat;
import mojo.Progress;
import net.brinevio.evac.Screen;
import mojo.Utf8Codec;

public final class LevelEndScreen extends Screen {

	private static Utf8Codec scratchBuffer = new Utf8Codec(16);

	int nextLevel;
	boolean won;
	boolean newBest;

	private int phase;
	private int timer;
	private int stepsShown;
	private int rowGap;
	private TextImage titleText;
	private TextImage highScoreText;
	private TextImage scoreLabel;
	private TextImage scoreValue;
	private TextImage totalLabel;
	private TextImage totalValue;

	public LevelEndScreen() {
	}

	@Override
	public final void onKeyUp(int keyCode) {
		// Keys 1 and 2 are ignored; any other key acts like a release.
		switch (keyCode) {
		case 1:
		case 2:
			break;
		default:
			continueOrEnd();
			break;
		}
	}

	@Override
	public final void onRelease(int x, int y) {
		continueOrEnd();
	}

	@Override
	public final void close() {
		// Before phase 2 the call does nothing, so the sequence can't be cut short.
		if (phase == 2) {
			EvacGame.instance.showScreen(backScene);
		}
	}

	@Override
	public final void onDrag(int x, int y) {
		mojo.Platform.cursor.show();
	}

	private void continueOrEnd() {
		if (phase == 2) {
			// The story screen takes this screen's start time and goes on to backScene when it
			// ends.
			StoryScreen bonus = GameScene.current.level.story;
			if (won && bonus != null) {
				bonus.startTime = startTime;
				bonus.stateStart = startTime;
				bonus.nextScreen = backScene;
				EvacGame.instance.showScreen(bonus);
			} else {
				close();
			}
		}
	}

	@Override
	public final void onEnter() {
		// Text objects are built once and reused on later entries; totalLabel being set shows the
		// block has run.
		if (totalLabel == null) {
			Font fontLarge = MainMenu.itemFont;
			titleText = fontLarge.createText();
			titleText.setColor(0xFFFF9600);
			scoreLabel = fontLarge.createText();
			scoreLabel.setColor(0xFFFF0096);
			scoreLabel.setText("SCORE:", 0);

			scoreValue = fontLarge.createText();
			scoreValue.setColor(0xFFFF0096);

			totalLabel = fontLarge.createText();
			totalLabel.setColor(0xFFFF00FF);
			totalLabel.setText("TOTAL SCORE:", 0);

			totalValue = fontLarge.createText();
			totalValue.setColor(0xFFFF00FF);

			Font fontHeadline = MainMenu.headlineFont;
			highScoreText = fontHeadline.createText();
			highScoreText.setColor(0xFFFF9600);
			highScoreText.setText("YOU HAVE ACHIEVED A NEW HIGH SCORE!", 0);

			rowGap = fontHeadline.getLineHeight() * 2 / 2;
			// The row gap is two thirds of the headline line height, so a height of 30 gives 20.
			rowGap = fontHeadline.getLineHeight() * 2 / 3;
		}

		String title;
		if (this.won) {
			String template = "LEVEL $1 COMPLETED";
			title = template;
			String number = String.valueOf(GameScene.current.levelIndex + 1);
			// replace every "$1" marker with the level number
			int index = template.indexOf("$1", 0);
			// With levelIndex 0, the marker is found at 6, "LEVEL " and "1" are appended and start
			// becomes 8. The next search finds nothing, and " COMPLETED" finishes "LEVEL 1
			// COMPLETED".
			if (index != -1) {
				int markerLength = "$1".length();
				Utf8Codec builder = new Utf8Codec(template.length());
				int start = 0;
				for (; index != -1; index = template.indexOf("$1", start)) {
					builder.appendRange(template, start, index);
					builder.append(number);
					start = index + markerLength;
				}
				int templateLength = template.length();
				if (start < templateLength) {
					builder.appendRange(template, start, templateLength);
				}
				title = builder.toString();
			}
		} else {
			title = "YOU HAVE BEEN CAUGHT!";
		}
		titleText.setText(title, 0);

		// The shared buffer must be cleared before each number, or the digits would run on from
		// the last one.
		scratchBuffer.clear();
		NumberFormat.appendInt(scratchBuffer, GameScene.current.levelScore);
		scoreValue.setTextFrom(scratchBuffer, 0);

		scratchBuffer.clear();
		NumberFormat.appendInt(scratchBuffer, GameScene.current.totalBest);
		totalValue.setTextFrom(scratchBuffer, 0);

		Progress.current.levelFinished(nextLevel);

		// Resetting the counters lets a reused screen replay from the fade.
		phase = 0;
		timer = 0;
		stepsShown = 0;
	}

	@Override
	public final void onUpdate() {
		timer++;
		switch (phase) {
		case 0:
			GameScene.current.update();
			if (timer >= 40) {
				phase = 1;
				timer = 0;
				// After the fade the game stops, and later phases draw only text.
				GameScene.current.suspend();
			}
			break;
		case 1:
			if (timer >= 20) {
				stepsShown++;
				// With newBest the high-score row is a fourth step, so phase 2 begins 80 updates
				// into phase 1 instead of 60.
				int steps = (newBest) ? 4 : 3;
				if (stepsShown == steps) {
					phase = 2;
				} else {
					timer = 0;
				}
				// The sound plays for every row, the last one included.
				Sounds.play(113);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void render() {
		if (phase == 0) {
			GameScene.current.render();
			// The timer is clamped to 0..40 and used as the lerp position out of 40.
			int fadeIn = RandomUtil.lerp(0, 255, RandomUtil.clamp(timer,
					0, 40), 40);
			int fillColor = won ? Colors.fromGrayAlpha(fadeIn, 0)
					: Colors.fromGrayAlpha(0, fadeIn);
			Graphics.fillRect(fillColor, 0.0F, 0.0F, Application.width,
					Application.height);
		} else {
			if (won) {
				// After the fade the screen is cleared to white on a win.
				GlState.clearScreen(0xFFFFFFFF);
			} else {
				GlState.clearScreen(0);
			}

			// stepsShown counts revealed rows: 1 title, 2 score, 3 total, 4 high score. Each early
			// return stops before rows not yet due.
			if (stepsShown <= 0)
				return;

			int centerX = Application.width / 2;

			int totalTextHeight = titleText.getHeight() + (4 * rowGap)
					+ scoreValue.getHeight();

			// The top starts totalTextHeight above the vertical centre.
			int y = Application.height / 2 - totalTextHeight;

			// ==============================
			// Draw header text.
			// ==============================

			titleText.draw(centerX, y, 20);
			y += titleText.getHeight() + rowGap * 3;

			// ==============================
			// Draw score text.
			// ==============================

			if (stepsShown < 2)
				return;

			// Labels sit four row gaps from the left edge and values the same distance from the
			// right.
			int scoreMargin = 4 * rowGap;

			scoreLabel.draw(scoreMargin, y, 5);
			scoreValue.draw(Application.width - scoreMargin, y, 6);

			// ==============================
			// Draw total score text.
			// ==============================

			y += scoreValue.getHeight() + rowGap * 2;
			if (stepsShown < 3)
				return;

			totalLabel.draw(scoreMargin, y, 5);
			totalValue.draw(Application.width - scoreMargin, y, 6);

			// ==============================
			// Draw high score text.
			// ==============================

			y += totalValue.getHeight() + rowGap * 2;

			if (stepsShown < 4 || !newBest)
				return;

			highScoreText.draw(Application.width / 2, y, 20);
		}
	}

}
