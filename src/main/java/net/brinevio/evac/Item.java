/*
 * Stacks the icon and then the label in a Vector2 layout. It keeps the label so that callers can
 * reach it, as the main menu does to scale the label to zero.
 */
package net.brinevio.evac;

/**
 * A menu item with an icon and a text label under it.
 */
public class Item extends Layer {
    private Label label;

    public Item(Label icon, Label label) {
        setLayout(new Vector2(2, 2));
        add(icon);
        add(label);
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }
}
