/* Stand-in for the host IDE framework's item tooltip helper
 * (com.ti.common.project.ui.internal.properties.CTIToolTipProvider): a hover tooltip over the
 * items of a Table or Tree, with an optional title, text, list of image-and-text items and click
 * handler, all set by the subclass for the hovered item. Built on JFace's ToolTip.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/**
 * Shows a tooltip for the item under the mouse. Before the tooltip opens,
 * {@link #updateToolTipContent(Item)} is called with the hovered item; it sets the content with
 * the {@code setToolTip...} methods. No tooltip opens if it sets none.
 */
public abstract class CTIToolTipProvider {

    /** The table or tree. */
    private final Control control;

    private String title;

    private String text;

    private Runnable clickHandler;

    private Map<String, Image> items;

    /** The JFace tooltip doing the showing. */
    private final ToolTip toolTip;

    /**
     * Attaches a tooltip to the items of a table or tree.
     *
     * @param control
     *            A {@link Table} or a {@link Tree}.
     */
    public CTIToolTipProvider(Control control) {
        this.control = control;
        this.toolTip = new ToolTip(control, ToolTip.RECREATE, false) {
            @Override
            protected Object getToolTipArea(Event event) {
                return getItem(event.x, event.y);
            }

            @Override
            protected boolean shouldCreateToolTip(Event event) {
                if (!super.shouldCreateToolTip(event)) {
                    return false;
                }
                Item item = getItem(event.x, event.y);
                if (item == null) {
                    return false;
                }
                title = null;
                text = null;
                clickHandler = null;
                items = null;
                updateToolTipContent(item);
                return title != null || text != null || (items != null && !items.isEmpty());
            }

            @Override
            protected Composite createToolTipContentArea(Event event, Composite parent) {
                return createContent(parent);
            }
        };
        // A click in the tooltip runs the click handler (see createContent), so a mouse press must
        // not close the tooltip first.
        this.toolTip.setHideOnMouseDown(false);
    }

    /**
     * Sets the tooltip content for the given item.
     *
     * @param item
     *            The hovered {@code TableItem} or {@code TreeItem}.
     */
    public abstract void updateToolTipContent(Item item);

    /** Sets the bold title, or {@code null} for none. */
    public void setToolTipTitle(String title) {
        this.title = title;
    }

    /** Sets the text, or {@code null} for none. */
    public void setToolTipText(String text) {
        this.text = text;
    }

    /** Sets what runs when the tooltip is clicked, or {@code null} for nothing. */
    public void setToolTipClickHandler(Runnable clickHandler) {
        this.clickHandler = clickHandler;
    }

    /** Sets the listed items (text and image, in map order), or {@code null} for none. */
    public void setToolTipItems(Map<String, Image> items) {
        this.items = items;
    }

    /** Returns the item at the given point of the control, or {@code null}. */
    private Item getItem(int x, int y) {
        Point point = new Point(x, y);
        if (control instanceof Table) {
            return ((Table) control).getItem(point);
        }
        if (control instanceof Tree) {
            return ((Tree) control).getItem(point);
        }
        return null;
    }

    /** Creates the tooltip's content from the current title, text and items. */
    private Composite createContent(Composite parent) {
        Color background = parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
        Color foreground = parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
        Composite content = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.verticalSpacing = 2;
        content.setLayout(gl);
        content.setBackground(background);

        if (title != null) {
            Label lblTitle = createLabel(content, title, background, foreground);
            lblTitle.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        if (text != null) {
            createLabel(content, text, background, foreground).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        if (items != null) {
            for (Map.Entry<String, Image> entry : items.entrySet()) {
                Label lblImage = createLabel(content, null, background, foreground);
                lblImage.setImage(entry.getValue());
                createLabel(content, entry.getKey(), background, foreground);
            }
        }

        if (clickHandler != null) {
            final Runnable handler = clickHandler;
            Listener click = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    toolTip.hide();
                    handler.run();
                }
            };
            content.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            content.addListener(SWT.MouseUp, click);
            for (Control child : content.getChildren()) {
                child.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
                child.addListener(SWT.MouseUp, click);
            }
        }
        return content;
    }

    private static Label createLabel(Composite parent, String text, Color background, Color foreground) {
        Label label = new Label(parent, SWT.NONE);
        if (text != null) {
            label.setText(text);
        }
        label.setBackground(background);
        label.setForeground(foreground);
        return label;
    }
}
