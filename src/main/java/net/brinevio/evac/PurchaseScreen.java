/*
 * A store screen that offers one "trial" product. load reads three strings, onBuild lays them out
 * around a buy icon, and onShow checks the connection, fetches the purchase service and registers
 * as its listener, opening the service if needed. Key 7 or command 2 stores the product id in
 * pendingSku and hands run to Platform.runInBackground to request the purchase. The service
 * reports back through onMessage, where pendingSku decides whether the products message means
 * success or failure; onHide clears it and unregisters.
 */
package net.brinevio.evac;

import mojo.Font;
import mojo.Image;
import mojo.Platform;
import mojo.DataReader;
import mojo.iap.Product;
import mojo.iap.PurchaseService;

public final class PurchaseScreen extends Screen implements Runnable
{
    /**
     * Product id of the request in progress, or null. While set it blocks key 7, and type 5
     * product updates produce a message only while it is set.
     */
    private String pendingSku;

    /**
     * Fetched once in onShow and kept across later shows.
     */
    private PurchaseService service;

    @Override
    public final void load(final DataReader stream)
    {
        // The headline, subtitle and button label must appear in the stream in this order.
        this.headline = stream.readString();
        this.subtitle = stream.readString();
        this.buttonLabel = stream.readString();
    }

    @Override
    public final void onShow()
    {
        super.onShow();

        // Cleared on every show so that a message from an earlier visit does not remain on screen.
        this.clearMessage();

        if (!Platform.isOnline())
        {
            this.showMessage("Connection Failed", false);
            return;
        }

        if (this.service == null)
        {
            this.service = Platform.getPurchaseService();
            if (this.service == null)
            {
                this.showMessage("Service Unavailable", false);
                return;
            }
        }

        // onHide removes this listener, so every show should be matched by one hide.
        this.service.addListener(this);
        if (!this.service.isOpen())
        {
            this.showMessage("Connecting...", true);
            // A later type 2 message from the service clears this text, and type 1 replaces it
            // with "Service Unavailable".
            this.service.open();
        }
    }

    @Override
    public final void onHide()
    {
        this.pendingSku = null;

        if (this.service != null)
        {
            this.service.removeListener(this);
        }
    }

    @Override
    public final void onKey(final int code)
    {
        switch (code)
        {
            case 7:
                // Ignored while a request is pending or the screen is busy, so repeated presses do
                // not start a second request.
                if (pendingSku == null && !isBusy())
                {
                    onCommand(2);
                }
                break;

            default:
                super.onKey(code);
                break;
        }
    }

    @Override
    public final void run()
    {
        // This fetches the service again instead of using this.service and does nothing if none
        // exists; pendingSku must be set before the task is started.
        final PurchaseService s = Platform.getPurchaseService();
        if (s != null)
        {
            s.requestPurchase(this.pendingSku);
        }
    }

    @Override
    public final void onMessage(final int type, final Object id, final Object data)
    {
        if (id == messageBox)
        {
            // Any message from the message box simply closes it.
            closeMessage();
        }
        else if (id == this.service)
        {
            switch (type)
            {
                case 1:
                    showMessage("Service Unavailable", false);
                    break;

                case 2:
                    clearMessage();
                    break;

                case 5:
                {
                    final Product[] products = (Product[]) data;
                    // Updates that arrive with no request pending are ignored. Otherwise the
                    // purchase counts as successful only if the pending product is in the list and
                    // owned; a missing product counts as a failure.
                    if (this.pendingSku != null)
                    {
                        final Product product = Product.find(products, this.pendingSku);
                        if ((product != null) && product.isOwned())
                        {
                            showMessage("Thank you!", false);
                        }
                        else
                        {
                            showMessage("Purchase Failed", false);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
        else
        {
            super.onMessage(type, id, data);
        }
    }

    @Override
    protected final void onCommand(final int command)
    {
        // Only the low 8 bits select the command, so 0x102 also acts as 2.
        switch (command & 0xFF)
        {
            case 1:
                close();
                break;

            case 2:
            {
                final Sku trial = Sku.get("trial");
                // With no "trial" SKU, nothing happens and no message is shown.
                if (trial != null)
                {
                    this.showMessage("Requesting Purchase...", true);
                    this.pendingSku = trial.productId;
                    Platform.runInBackground(this);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected final void onAttach(final Group root)
    {
        this.relayout(root, 1);
    }

    private Font font;

    /**
     * Builds the headline, the subtitle, a tab group 24 pixels high holding one Layer with the buy
     * icon, and then the button text. The Layer gets type 2 and this screen as its listener, the
     * same value that key 7 sends to onCommand.
     */
    @Override
    protected final void onBuild(final Group root)
    {
        // Buy
        this.setPadding(root, 0, 0, 0);

        this.font = MainMenu.textFont;
        this.newLayout(1, 3);

        this.spacing = new Vector2(4, 2);

        this.trialBounds = new Point();
        this.trialBounds.align = 3;

        final Image buyIcon = Resources.getImage(33);
        final int iconWidth = buyIcon.getWidth();
        buyIcon.getHeight();

        {
            this.buyBounds = new Point();
            this.buyBounds.align = 3;
            this.buyBounds.valign = 0;
            this.buyBounds.setWidth(iconWidth, 0);
        }

        this.newLayout(0, 3);
        this.newLayout(0, 3);

        // Build
        root.clear();
        root.setLayout(new Vector2(4, 2));

        // Label
        final String headline = this.headline;
        final Font headlineFont = MainMenu.headlineFont;
        final Point inner = this.newLayout(0, 3);
        // An empty headline or subtitle is left out rather than added as empty text; both share
        // the layout point inner.
        if (headline.length() > 0)
        {
            addText(root, headline, headlineFont, -1, inner);
        }

        // Text
        {
            final String text = this.subtitle;
            if (text.length() > 0)
            {
                addText(root, text, this.font, -1, inner);
            }
        }

        {
            final Point tabBox = new Point();
            tabBox.height = 24;
            tabBox.weight = 0;

            final Group tabGroup = new Group();
            tabGroup.setLayout(new Vector2(70, 1));
            tabGroup.setLayout(tabBox);

            // Add tab to box
            root.add((SceneNode) tabGroup);

            // Trial
            {
                final Layer layer = new Layer();

                layer.setLayout(this.spacing);
                layer.setLayout(this.trialBounds);

                final Image icon = Resources.getImage(33);
                {
                    final Point point = this.buyBounds;
                    final Label label = new Label();
                    label.setLayout(point);
                    label.setImage(icon);
                    label.setColor(-1);
                    layer.add(label);
                }
                tabGroup.add((SceneNode) layer);

                layer.setType(2);
                layer.setListener(this);
            }
        }

        // Button
        {
            final String text = this.buttonLabel;

            final int opaque = -1;

            // The button label reuses inner and is made multiline, so long labels wrap.
            final TextBox back = addText(root, text, this.font, opaque, inner);
            back.setMultiline(true);
            back.setAlign(16);
        }
    }

    private String headline;
    private String subtitle;
    private String buttonLabel;
    private Vector2 spacing;
    private Point trialBounds;
    private Point buyBounds;

}
