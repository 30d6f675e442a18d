/* Stand-in for the host IDE framework's project templates page contribution interface
 * (com.ti.common.project.ui.internal.wizards.IProjectTemplatesPageContribution): a part of the
 * new-project wizard's templates page that reacts to the chosen template and adds to the project
 * modification command.
 */
package com.ti.common.project.ui.internal.wizards;

import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;

/**
 * A part of the new-project wizard's templates page.
 */
public interface IProjectTemplatesPageContribution {

    /** Connects the contribution to the page (a site for injected pages). */
    void init(IInjectedPageSite site);

    /** Releases what the contribution added to the page. */
    void dispose();

    /** Called when the page is shown or hidden. */
    void setVisible(boolean visible);

    /** Called when the user selects a template ({@code null} when none is selected). */
    void handleTemplateSelection(ProjectTemplateReference selectedTemplate);

    /** Returns whether the contribution's input is complete. */
    boolean isDataComplete();

    /** Returns the error message, or {@code null}. */
    String getErrorMessage();

    /** Returns the warning message, or {@code null}. */
    String getWarningMessage();

    /** Returns the information message, or {@code null}. */
    String getInfoMessage();

    /** Adds the user's input to the command that creates the project. */
    void captureUserInput(IProjectModificationCommand cmd);
}
