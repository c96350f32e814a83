/*
 * A slider widget: presses and drags map an x position to an integer from 0 to max, setValue
 * clamps it and reports it through onEvent, and draw puts the fill image along the track at the
 * matching offset. measure reads both images, so setImages must be called before the slider is
 * measured.
 */
package net.brinevio.evac;

import mojo.Image;
import mojo.ScissorRect;

/**
 * A slider from 0 to max: the track image with the fill image as its knob. A press or drag on it
 * sets the value; each new value tells the listener onMessage(value, this slider, null).
 */
public class SliderControl extends SceneNode {
    private int knobWidth;
    private int knobHeight;
    private int max = 10;
    private int value;
    private Image track;
    private Image fill;

    public SliderControl() {
        setPending(true);
    }

    public void setSize(int w, int h) {
        knobWidth = w;
        knobHeight = h;
    }

    public void setMax(int m) {
        max = m;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int v) {
        value = Math.max(0, Math.min(max, v));
        onEvent(value, null);
    }

    public void setImages(Image track, Image fill) {
        this.track = track;
        this.fill = fill;
    }

    @Override
    public void measure(ScissorRect r, int maxW, int maxH) {
        r.width = track.getWidth() + knobWidth;
        r.height = Math.max(track.getHeight(), Math.max(knobHeight, fill.getHeight()));
    }

    private void setFrom(int x) {
        int span = width - knobWidth;
        // Maps the pointer to the nearest step: span is the knob's travel, and adding span/2
        // before dividing rounds to nearest. Example: width 110, knobWidth 10, max 10, left 0 and
        // x 60 give ((60-5)*10+50)/100 = 6.
        int v = span <= 0 ? 0 : ((x - left - knobWidth / 2) * max + span / 2) / span;
        // setValue runs only when the clamped value changes, so dragging within one step sends no
        // repeated events.
        if (Math.max(0, Math.min(max, v)) != value) { setValue(v); }
    }

    @Override
    public void onPointerDown(int x, int y) {
        setFrom(x);
    }

    @Override
    public void onPointerMove(int x, int y) {
        setFrom(x);
    }

    @Override
    public void draw() {
        int cy = top + height / 2;
        track.draw(left + width / 2, cy, 48);
        int span = width - knobWidth;
        fill.draw(left + knobWidth / 2 + (max == 0 ? 0 : span * value / max), cy, 48);
    }
}
