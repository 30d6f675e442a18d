/* Stand-in for the host IDE framework's injected page site interface
 * (com.ti.common.project.ui.internal.dialogs.IInjectedPageSite): the host page that shows
 * injected pages.
 */
package com.ti.common.project.ui.internal.dialogs;

import com.ti.common.project.core.initializer.ProjectAttributes;

import org.eclipse.swt.widgets.Shell;

/**
 * A host page into which pages are injected.
 */
public interface IInjectedPageSite {

    /**
     * Adds a page to the site.
     *
     * @return The page as added, or {@code null} if the site takes no pages.
     */
    IInjectedPage addInjectedPage(IInjectedPage page);

    /** Removes a page from the site. */
    void removeInjectedPage(IInjectedPage page);

    /** Tells the site whether an injected page has unsaved changes. */
    void setIsDirty(boolean isDirty);

    /** Asks the site to update its messages and buttons from its pages. */
    void refreshSite();

    /** Returns the site's shell. */
    Shell getShell();

    /** Returns the attributes of the project that the site edits, or {@code null}. */
    ProjectAttributes getProjectAttributes();
}
