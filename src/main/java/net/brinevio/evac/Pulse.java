package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;

// player switch pulse
public final class Pulse extends SpriteGroup
{
    /**
     * Template used by copy().
     */
    private static Prototype prototype = new Pulse();

    private int cooldown, timer2;
    private boolean playSound;


    @Override
    public final void load(DataReader p)
    {
        super.load(p);
        cooldown = p.readInt();

        // a negative value means a practically unlimited time
        if (cooldown < 0)
        {
            // MAX_VALUE - 2 keeps cooldown + 2 at exactly MAX_VALUE with no overflow.
            cooldown = Integer.MAX_VALUE - 2;
        }
    }

    public final boolean isOn()
    {
        // Active only while the countdown is positive.
        return timer2 > 0;
    }

    @Override
    public final void reset()
    {
        super.reset();

        // check if an switch is triggering the pulse
        boolean remoteOnly;
        if (names == null)
        {
            remoteOnly = true;
        }
        else
        {
            remoteOnly = false;
            // refs must be at least as long as names. With no names, or any PulseSwitch ref, the
            // charge sound is enabled.
            for (int i = 0; i < names.length; i ++)
            {
                if (refs[i] instanceof PulseSwitch)
                {
                    remoteOnly = true;
                    break;
                }
            }
        }
        playSound = remoteOnly;

        visible = true;

        // 517 equals 1 | 4 | 512, the same bits onMessage tests.
        setHitBox(128, 517);
        timer2 = 0;
	}

    @Override
    public final void onUpdate()
    {
        timer2--;

        // Only the step from 1 to 0 deactivates; after reset the count goes negative and nothing
        // happens.
        if (timer2 == 0)
        {
            deactivate();
        }
    }

    @Override
    public final void onMessage(int result, Object source)
    {
        if (result == 5)
        {
            final int kSwitchBits = 1 | 4 | 512;
            // Only the low 16 bits of hitBits are tested.
            int bits = ((Actor2) source).hitBits & 0xFFFF;

            if ((bits & kSwitchBits) != 0)
            {
                // A trigger during a running pulse only extends it, with no re-activation or
                // sound.
                if (timer2 <= 0)
                {
                    // start a new pulse
                    activate();

                    // play charge sound only if trigged by a switch
                    if (playSound)
                    {
                        Sounds.play(109);
                    }
                }

                // Deactivates after cooldown + 2 updates; for example, a cooldown of 10 gives 12.
                timer2 = cooldown + 2;
            }
        }

        super.onMessage(result, source);
	}

    @Override
    public final void checkCatch()
    {
        // avoid default spritegroup renderer
    }

    @Override
    public final Prototype newInstance()
    {
        return new Pulse();
    }

    @Override
    public final Prototype clone()
    {
        return cloneFrom(prototype, this);
    }

    @Override
    protected final void copyFrom(Prototype template)
    {
        // playSound and timer2 are not copied because reset() sets them.
        Pulse src = (Pulse) template;
        cooldown = src.cooldown;

        super.copyFrom(src);
    }
}
