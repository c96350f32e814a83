/*
 * Shows four buttons whose ids go to onCommand, an optional help item, and a timer board layer.
 * The board is built the first time the timer instance sends message 1. Every command stops audio
 * and clicks before changing screens. A pending quit shows the exit dialog instead.
 */
package net.brinevio.evac;

import mojo.Application;
import mojo.Callback;
import mojo.Image;
import mojo.Platform;

public final class MainMenuScreen extends Screen
{
	public static MainMenuScreen instance;

	private Layer menuGroup;

	/**
	 * Each construction replaces the static instance with the newest menu.
	 */
	public MainMenuScreen()
	{
		instance = this;
	}

	protected final void onEnter()
	{
		super.onEnter();
		// Registering routes the timer's messages to onMessage below.
		Timer.instance.register(this);
		EvacGame.instance.initMusic();
	}

	protected final void onBuild(Group group)
	{
		// Ids 1 to 4 match the cases in onCommand. layout runs after the buttons exist, so the
		// style sizes all of them.
		addButton(group, MainMenuScreen.this, 1, "START");
		addButton(group, MainMenuScreen.this, 2, "SCORES");
		addButton(group, MainMenuScreen.this, 3, "OPTIONS");
		addButton(group, MainMenuScreen.this, 4, "ABOUT");
		layout(group);
	}

	protected final void onAttach(Group group)
	{
		if (Platform.hasFeature(13))
		{
			Image help = Resources.getImage(15);
			// Id 5 opens the session screen through onCommand.
			Item item = addItem(group, 5, null, help, Application.getString(204));
			// The help item shows its image only; its label is scaled to zero.
			item.getLabel().scale = 0;
		}
	}

	public final void onKey(int key)
	{
		// Key 11 opens the timer screen only once the board layer exists, because selection 6
		// reads its first child.
		if (key == 11 && menuGroup != null)
		{
			onCommand(6); /* TIMER button */
		}
		// Screen.onKey ignores keys above 7, so key 11 does nothing more there.
		super.onKey(key);
	}

	public final void onMessage(int msg, Object sender, Object ctx)
	{
		// The message comes from the timer instance.
		if (sender == Timer.instance)
		{
			if (msg == 1)
			{
				Image icon = Resources.getImage(21);
				// Message 1 builds the board layer once; later messages only swap the icon on its
				// first child.
				if (menuGroup == null)
				{
					// Align 2 and valign 3 set the icon in the top-right corner; argb -1 is the
					// label's default colour.
					Layer board = addLayer(null, icon, -1, 2, 3);
					// A tap on the board reaches Screen.onMessage from a node that is not the
					// timer, which passes type 6 to onCommand.
					board.setType(6);
					board.setListener(this);
					if (Platform.hasFeature(12))
					{
						MainMenu.addLayerPart(root, board, 5, 9);
					}
					menuGroup = board;
					// The board is added to root itself, not to the content. It therefore stays
					// when newTree replaces the content and overlay, and it draws over them.
					root.add(board);
					// Layout.place ignores params and gives the board the whole screen at once.
					Layout.place(board, 0, 0, Application.width, Application.height);
				}
				else
				{
					Label label = (Label) menuGroup.getChild(0);
					label.setImage(icon);
				}
			}
		}
		else
		{
			super.onMessage(msg, sender, ctx);
		}
	}

	protected final void onCommand(int id)
	{
		// All audio stops before any screen change.
		Application.audio.stopAll();
		EvacGame.instance.playClick();
		switch (id)
		{
			case 1: /* START */
				GameScene level = GameScene.current;
				// With an unlock mask of zero, the level opens straight away and returns to this
				// menu; otherwise the select screen is shown.
				if (level.unlockMask == 0L) // no level unlocked
				{
					LevelSelectScreen select = LevelSelectScreen.instance;
					select.backScene = this;
					select.onUpdate();
					select.openLevel();
				}
				else
				{
					EvacGame.instance.showScreen(LevelSelectScreen.instance);
				}
				break;
			case 2: /* SCORES */
				EvacGame.instance.showScreen(ScoresScreen.instance);
				break;
			case 3: /* OPTIONS */
				EvacGame.instance.showScreen(OptionsScreen.instance);
				break;
			case 4: /* ABOUT */
				EvacGame.instance.showScreen(AboutScreen.instance);
				break;
			case 5: /* CONN menu */
			{
				EvacGame.instance.showScreen(Session.instance);
				break;
			}
			case 6: /* TIMER screen */
			{
				// Needs menuGroup to be set; onKey checks this before selecting 6.
				Label label = (Label) menuGroup.getChild(0);
				// The icon switches to image 22 before the timer screen opens; a later message 1
				// sets image 21 again.
				label.setImage(Resources.getImage(22));
				EvacGame.instance.showScreen(Timer.instance);
				break;
			}
		}
	}

	public final void onUpdate()
	{
		super.onUpdate();
		if (Platform.hasFeature(13))
		{
			// Runs on every update while feature 13 is present, the same feature that adds the
			// help item.
			Timer.instance.reset();
		}
	}

	protected final void onQuit()
	{
		// A pending quit shows the exit dialog, with no callback, instead of the default quit.
		if (Application.quitPending)
		{
			Dialogs.showExit((Callback) null);
		}
		else
		{
			super.onQuit();
		}
	}
}
