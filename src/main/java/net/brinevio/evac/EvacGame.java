/*
 * Acts as the application entry point: onCreate registers the singleton, applies display and
 * platform configuration and installs a preloader, and load then runs once to read assets, restore
 * saved settings and progress, and decide whether the store must be opened. Saved state lives in
 * SaveManager slots. Slot 0 holds the volumes, the flags, and the scene and level-select state,
 * and slot 4 holds user data. saveState writes these fields in exactly the order load reads them.
 * The packed flags int is shared through getFlag and setFlag, and createObject maps numeric type
 * ids to new prototype instances.
 */
package net.brinevio.evac;

import mojo.Animator;
import mojo.Application;
import net.brinevio.evac.Effect;
import net.brinevio.evac.Entity;
import mojo.Font;
import mojo.Icon;
import mojo.Platform;
import mojo.Sound;
import mojo.iap.PurchaseService;
import mojo.Progress;
import mojo.Prototype;
import mojo.Sprite;

public final class EvacGame extends Application
{
    /**
     * Set at the start of onCreate; OptionsScreen reaches refreshMusic through it.
     */
    public static EvacGame instance;

    static SaveManager dataStore;
    /**
     * True when platform feature 12 is present or the device name equals "SHIELD"; OptionsScreen
     * leaves out its DIALOGS toggle when this is set.
     */
    static boolean hasShield;
    /**
     * configure clears this when feature 3 is present, or when feature 4 is present without
     * feature 5; otherwise it is true.
     */
    static boolean sfxEnabled;

    /**
     * Set by the first load call, so assets and state are restored only once; saveState writes
     * nothing while it is false.
     */
    private static boolean initialized;
    /**
     * Bit set queried by getFlag; bit 32 drives overscan in load, and the whole value is saved
     * with bit 0x20 inverted.
     */
    private static int flags;
    /**
     * Cached copies of platform settings 0 and 1, refreshed by refreshMusic and written as single
     * bytes by saveState.
     */
    private static int musicVolume;
    private static int soundVolume;

    private Sound musicPlayer;


    @Override
    public final void onCreate()
    {
        super.onCreate();

        // Assigned before any other step, so the later setup calls and callbacks can already use
        // instance.
        instance = this;
        new MainMenu();

        setupDisplay();
        configure();

        Sounds.initBank();
        Preloader s = new Preloader();
        s.prepare();
        setPreloader(s);
    }

    @Override
    public final void configure()
    {
        // Feature 12 also gates the reapplied overscan flag in load and the OVERSCAN row in
        // OptionsScreen.
        hasShield = Platform.hasFeature(12);
        hasShield |= "SHIELD".equals(Platform.getDeviceName());

        Screen.remoteMode = Platform.hasFeature(3);

        sfxEnabled = true;
        // Feature 3 also switches Screen into remote mode above, so remote mode always disables
        // sfx.
        if (Platform.hasFeature(3))
        {
            sfxEnabled = false;
        }
        else if (Platform.hasFeature(4) && ! Platform.hasFeature(5))
        {
            sfxEnabled = false;
        }
    }

    @Override
    public final void setupDisplay()
    {
        setScreenSize(880, 1440, 600);
    }

    @Override
    public final void playClick()
    {
        Sounds.playNext();
    }

    public final void initMusic()
    {
        // The player is created once and kept looping; later calls only re-read the volume
        // settings.
        if (musicPlayer == null)
        {
            Sound musicPlayer = Platform.createPlayer(0, Application.assetName(0));
            musicPlayer.setLooping(true);
            this.musicPlayer = musicPlayer;
        }

        refreshMusic();
    }

    /**
     * Reads settings 0 and 1 as volumes. A music volume of 0 stops the player, and any positive
     * value plays it. Before initMusic has created the player, only the cached volumes change.
     */
    public final void refreshMusic()
    {
        musicVolume = Platform.getSetting(0);
        soundVolume = Platform.getSetting(1);

        if (musicPlayer != null)
        {
            if (musicVolume > 0) musicPlayer.play();
            else musicPlayer.stop();
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Saving on every pause persists settings and progress whenever the app goes to the
        // background.
        saveState();
    }

    @Override
    public final boolean load()
    {
        // Every call after the first skips straight to returning true.
        if (! initialized)
        {
            Resources.load();
            Font.loadAll("fonts");
            Sprite.loadAll("sprites");
            Entity.loadAll("game");

            MainMenu.setupColors();

            initialized = true;

            dataStore = new SaveManager(1024);
            // User data is restored from slot 4 on its own, before and apart from the slot 0 game
            // state.
            new UserData("evac");
            UserData.current.read(dataStore.load(4));

            // default game options, may be overridden by restored state
            flags = -33;
            musicVolume = 100;
            soundVolume = 100;

            // restore state
            ByteStream stream = dataStore.load(0);
            // An empty slot 0 means nothing was saved yet: level-select defaults are applied and
            // the defaults above are kept.
            if (stream == null)
            {
                LevelSelectScreen.initDefaults();
            }
            else
            {
                try {
                    musicVolume = stream.readByte();
                    soundVolume = stream.readByte();
                    // Undoes the XOR in saveState; with the default flags of -33, saveState writes
                    // -33 ^ 0x20 = -1.
                    flags = stream.readByte() ^ 0x20;

                    // When dataStore.version is 4 or less, flag 0x10 is forced on after restoring.
                    if (dataStore.version <= 4)
                    {
                        flags |= 0x10;
                    }

                    // Reads must keep the write order of saveState: two volume bytes, flags, scene
                    // state, then level-select state.
                    GameScene.current.readState(stream);

                    // When dataStore.version is 1 or less, no level-select state is read; the screen
                    // is marked finished instead.
                    if (dataStore.version <= 1)
                    {
                        LevelSelectScreen.instance.finish();
                    }
                    else LevelSelectScreen.instance.readState(stream);
                } catch (Exception ex) {
                    // Any exception while reading drops saved progress; volumes and flags already
                    // read before the failure are kept.
                    LevelSelectScreen.instance.resetProgress();
                }
            }

            // Pushes the restored or default volumes back to the platform, so the OptionsScreen
            // sliders start from them.
            Platform.setSetting(0, musicVolume);
            Platform.setSetting(1, soundVolume);
            if (Platform.hasFeature(12))
            {
                Platform.setOverscan(Application.current.getFlag(32));
            }

            // The trial holds until the full version is owned.
            Platform.trialMode = ! LevelSelectScreen.instance.isFinished();

            // Sign-in happens after trial mode is known, whether or not the store opens.
            Session.signIn();

            // check if merchandising is needed
            if (! LevelSelectScreen.instance.isFinished())
            {
                // Only an unfinished level select enables the store; once it is finished, no
                // purchase listeners are registered here.
                Application.storeEnabled = true;
                PurchaseService ps = Platform.getPurchaseService();
                if (ps != null)
                {
                    ps.addListener(instance);
                    ps.addListener(StoreHandler.instance);
                    ps.addListener(LevelSelectScreen.instance);
                    // All listeners are attached before open() is called.
                    ps.open();
                }
            }
        }

        // Returns true on the first call and on every repeated call.
        return true;
    }

    @Override
    public final void onStart()
    {
        Sounds.setLooping(87);
        Sounds.setLooping(101);
        Sounds.setLooping(86);

        showScreen(new MainMenuScreen());
    }

    /**
     * Maps a type id to a new entity. Ids with no case (for example 15, 21–23, or
     * anything above 47) throw IllegalArgumentException.
     */
    @Override
    public final Prototype createObject(int type)
    {
        Prototype entity;

        switch (type)
        {
            case 3: entity = new Progress(); break;
            case 4: entity = new Effect(); break;
            case 5: entity = new Icon(); break;
            case 6: entity = new Animator(); break;
            case 7: entity = new TextField(); break;
            case 8: entity = new mojo.Curve(); break;
            case 9: entity = new MessageBox(); break;
            case 10: entity = new AssetStore(); break;
            case 11: entity = new StoreHandler(); break;
            case 12: entity = new SpriteBatch(); break;
            case 13: entity = new AnimatedSprite(); break;
            case 14: entity = new SoundEffect(); break;
            case 16: entity = new GameScene(); break;
            case 17: entity = new LevelBoard(); break;
            case 18: entity = new LevelData(); break;
            case 19: entity = new FadeSequence(); break;
            case 20: entity = new StoryScreen(); break;
            case 24: entity = new EntityList(); break;

            // Cases 25 to 39 also store their own id in typeId, so each such entity records the id
            // that created it; the byte cast keeps these ids unchanged because they are below 128.
            case 25:
                {
                    Actor actor = new Actor();
                    actor.typeId = (byte) type;
                    entity = actor;
                    break;
                }

            case 26:
                {
                    PlayerShip item = new PlayerShip();
                    item.typeId = (byte) type;
                    entity = item;
                    break;
                }

            case 27:
                {
                    Unit unit = new Unit();
                    unit.typeId = (byte) type;
                    entity = unit;
                    break;
                }

            case 28:
                {
                    Walker walker = new Walker();
                    walker.typeId = (byte) type;
                    entity = walker;
                    break;
                }

            case 29:
                {
                    Pickup pickup = new Pickup();
                    pickup.typeId = (byte) type;
                    entity = pickup;
                    break;
                }

            case 30:
                {
                    PatrolUnit unit = new PatrolUnit();
                    unit.typeId = (byte) type;
                    entity = unit;
                    break;
                }

            case 31:
                {
                    Revealer unit = new Revealer();
                    unit.typeId = (byte) type;
                    entity = unit;
                    break;
                }

            case 32:
                {
                    Spawner sp = new Spawner();
                    sp.typeId = (byte) type;
                    entity = sp;
                    break;
                }

            case 33:
                {
                    MapNode item = new MapNode();
                    item.typeId = (byte) type;
                    entity = item;
                    break;
                }

            case 34:
                {
                    PulseSwitch sw = new PulseSwitch();
                    sw.typeId = (byte) type;
                    entity = sw;
                    break;
                }

            case 35:
                {
                    Gate gate = new Gate();
                    gate.typeId = (byte) type;
                    entity = gate;
                    break;
                }

            case 36:
                {
                    SlideBlock block = new SlideBlock();
                    block.typeId = (byte) type;
                    entity = block;
                    break;
                }

            case 37:
                {
                    Pulse pulse = new Pulse();
                    pulse.typeId = (byte) type;
                    entity = pulse;
                    break;
                }

            case 38:
                {
                    LevelState hazard = new LevelState();
                    hazard.typeId = (byte) type;
                    entity = hazard;
                    break;
                }

            case 39:
                {
                    LevelExit beacon = new LevelExit();
                    beacon.typeId = (byte) type;
                    entity = beacon;
                    break;
                }

            case 40: entity = new Overlay(); break;
            case 41: entity = new Animation(); break;
            case 42: entity = new Trigger(); break;
            case 43: entity = new Counter(); break;
            case 44: entity = new Bonus(); break;
            case 45: entity = new Viewport(); break;
            case 46: entity = new Strings(); break;
            case 47: entity = new PurchaseScreen(); break;

            default: throw new IllegalArgumentException("unknown type " + type);
        }

        return entity;
    }

    @Override
    public final boolean getFlag(int flag)
    {
        // True if any bit of the mask is set, so a multi-bit mask tests for any of its bits rather
        // than all.
        return (flags & flag) != 0;
    }

    @Override
    public final void setFlag(int flag, boolean flagged)
    {
        // Clears the mask bits, then sets them all when flagged; with flags at -33, setFlag(4,
        // false) gives -37 and setFlag(32, true) gives -1.
        flags = (flags & (~flag)) | (flagged ? flag : 0);
    }

    /**
     * Does nothing until load has run once. Otherwise it stages slot 0 and then slot 4 through
     * prepareWrite and commits each with save.
     */
    static void saveState()
    {
        if (initialized)
        {
            ByteStream clipboard = dataStore.prepareWrite();
            clipboard.writeByte(musicVolume);
            clipboard.writeByte(soundVolume);
            // Stored with bit 0x20 flipped; load flips it back.
            clipboard.writeByte(flags ^ 0x20);
            GameScene.current.writeState(clipboard);
            LevelSelectScreen.instance.writeState(clipboard);
            dataStore.save(0);

            clipboard = dataStore.prepareWrite();
            UserData.current.write(clipboard);
            dataStore.save(4);
        }
    }

    //----------------------------------
    // Callback from Purchase Service
    //----------------------------------
    @Override
    public final void onMessage(int msg, Object sender, Object param)
    {
        // Only the sender's type is checked, and the service is fetched again from Platform.
        // Message 2 triggers a restore request. Any other message detaches this listener, so later
        // purchase events no longer reach it.
        if (sender instanceof PurchaseService)
        {
            PurchaseService ps = Platform.getPurchaseService();
            if (msg == 2)
            {
                ps.requestRestore();
            }
            else ps.removeListener(this);
        }
    }
}
