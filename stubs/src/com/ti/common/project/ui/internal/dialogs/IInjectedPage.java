/* Stand-in for the host IDE framework's injected page interface
 * (com.ti.common.project.ui.internal.dialogs.IInjectedPage): a page that a contribution places
 * into a host page (an IInjectedPageSite), e.g. the configuration properties page.
 */
package com.ti.common.project.ui.internal.dialogs;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page shown inside a host page.
 */
public interface IInjectedPage {

    /** Returns the page's id. */
    String getId();

    /** Returns the page's name. */
    String getName();

    /** Returns the page's short name (e.g. a tab label). */
    String getShortName();

    /** Returns the page's image, or {@code null}. */
    Image getImage();

    /** Returns the page's description, or {@code null}. */
    String getDescription();

    /** Disposes the page's controls. */
    void dispose();

    /** Creates the page's controls in the given parent and returns the top control. */
    Control createControls(Composite parent);

    /** Fills the controls with the page's initial values. */
    void initializeControls();

    /** Returns whether the user changed something. */
    boolean isPageDirty();

    /** Returns whether the page's input is complete. */
    boolean isPageComplete();

    /** Returns the page's error message, or {@code null}. */
    String getErrorMessage();

    /** Returns the page's warning message, or {@code null}. */
    String getWarningMessage();

    /** Called when the page is shown or hidden. */
    void setVisible(boolean visible);

    /** Brings the page up to date with the site (e.g. after the project attributes changed). */
    void synchronize();
}
