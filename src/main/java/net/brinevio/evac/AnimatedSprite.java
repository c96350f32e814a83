/*
 * A sprite entity that reads one extra int after the entity fields, uses it on first entry to load
 * an image, and, while visible, prepares that image with the entity's frameIndex and depth on each
 * update and then draws it with the entity's transform. Cloning goes through the shared static
 * prototype, and copyFrom copies that int before the entity fields.
 */
package net.brinevio.evac;

import mojo.Prototype;
import mojo.Image;
import mojo.DataReader;

public final class AnimatedSprite extends Entity
{
    private static Prototype prototype = new AnimatedSprite();

    int frame;

    private Image image;

    @Override
    public final void load(final DataReader stream)
    {
        super.load(stream);

        this.frame = stream.readInt();
    }

    @Override
    public final void onEnter()
    {
        if (this.image == null)
        {
            int frame = this.frame;
            // The image loads only once per instance; copyFrom copies frame but not image, so a
            // clone loads its own image when it enters.
            this.image = Resources.loadImage(frame);
        }
    }

    @Override
    public final void onUpdate()
    {
        if (this.visible)
        {
            this.image.prepare(this.frameIndex, this.depth);
            this.image.draw(this.transform);
        }
    }

    @Override
    public final Prototype newInstance()
    {
        return new AnimatedSprite();
    }

    @Override
    public final Prototype clone()
    {
        return cloneFrom(prototype, this);
    }

    @Override
    protected final void copyFrom(final Prototype src)
    {
        final AnimatedSprite sprite = (AnimatedSprite) src;
        this.frame = sprite.frame;

        super.copyEntityFrom(sprite);
    }
}
