/*
 * Pause screen with four buttons, told apart by the type of the node that sends the message.
 * Continue goes back to the current game scene, restart reloads the same level and then shows it,
 * options goes on top of this screen, and quit returns to level select.
 */
package net.brinevio.evac;

public final class PauseMenu extends Screen {
	static PauseMenu instance = new PauseMenu();
	@Override
	protected void onBuild(Group g) {
		addButton(g, this, ACTION_CONTINUE, "CONTINUE");
		addButton(g, this, ACTION_RESTART, "RESTART");
		addButton(g, this, ACTION_OPTIONS, "OPTIONS");
		addButton(g, this, ACTION_QUIT, "QUIT");
		layout(g);
	}
	@Override
	public void onMessage(int m, Object s, Object d) {
		GameScene gs = GameScene.current;
		// The click sound plays for every message, before the action is read.
		Sounds.playNext();
		switch (((SceneNode)s).getType()) {
		case ACTION_CONTINUE:
			EvacGame.instance.showScreen(gs);
			break;
		case ACTION_RESTART:
			// The level restarts at its current index before the scene is shown again.
			gs.startLevel(gs.levelIndex);
			EvacGame.instance.showScreen(gs);
			break;
		case ACTION_OPTIONS:
			// Pushed rather than shown, unlike the other three actions.
			EvacGame.instance.pushScreen(net.brinevio.evac.OptionsScreen.instance);
			break;
		case ACTION_QUIT:
			LevelSelectScreen.instance.selectLevel(-1);
			EvacGame.instance.showScreen(LevelSelectScreen.instance);
			break;
		}
	}
	// back continues the game, as CONTINUE does
	@Override
	protected void onQuit() {
		EvacGame.instance.showScreen(GameScene.current);
	}
	private static final int ACTION_CONTINUE = 1;
	private static final int ACTION_RESTART = 2;
	private static final int ACTION_OPTIONS = 3;
	private static final int ACTION_QUIT = 4;
}
