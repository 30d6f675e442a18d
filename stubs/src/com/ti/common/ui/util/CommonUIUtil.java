/* Stand-in for the host IDE framework's UI utility class (com.ti.common.ui.util.CommonUIUtil):
 * layout helpers, the restart request, and a styled label provider with two stylers.
 */
package com.ti.common.ui.util;

import com.ti.common.ui.internal.CommonUIMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Static UI helpers.
 */
public final class CommonUIUtil {

    /** Most rows that a drop-down list shows at once. */
    private static final int MAX_LIST_HEIGHT = 15;

    private CommonUIUtil() {
    }

    /**
     * Asks the user whether to restart the workbench, with a default message, and restarts it
     * when the user agrees.
     *
     * @see #requestRestart(Shell, String, boolean)
     */
    public static boolean requestRestart(Shell shell, boolean ask) {
        return requestRestart(shell, null, ask);
    }

    /**
     * Requests a restart of the workbench. Must be called in the UI thread.
     *
     * @param shell
     *            The parent shell of the question; {@code null} or a disposed shell means the
     *            active shell.
     * @param message
     *            Why the restart is wanted; {@code null} gives a default text.
     * @param ask
     *            {@code true} to ask the user first, {@code false} to restart at once.
     * @return {@code true} if the restart was started.
     */
    public static boolean requestRestart(Shell shell, String message, boolean ask) {
        if (ask) {
            if (shell == null || shell.isDisposed()) {
                shell = getActiveShell();
            }
            String text = (message != null ? message : CommonUIMessages.restartDialog_msg_default)
                    + "\n\n" + CommonUIMessages.restartDialog_question; //$NON-NLS-1$
            if (!MessageDialog.openQuestion(shell, CommonUIMessages.restartDialog_title, text)) {
                return false;
            }
        }
        return PlatformUI.getWorkbench().restart();
    }

    /**
     * Returns the active shell, or else the shell of the active (or first) workbench window.
     * Must be called in the UI thread.
     *
     * @return The shell, or {@code null} if there is none.
     */
    public static Shell getActiveShell() {
        Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
        Shell shell = display.getActiveShell();
        if (shell == null && PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
                window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
            }
            if (window != null) {
                shell = window.getShell();
            }
        }
        return shell;
    }

    /**
     * Returns the width hint of a push button: the dialog's standard button width, or the
     * button's own width if it is wider.
     */
    public static int computeWidthHint(Button button) {
        int standardWidth = new PixelConverter(button).convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        return Math.max(standardWidth, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    }

    /**
     * Adds a small vertical gap to the composite. In a grid layout the gap spans all columns.
     *
     * @return The gap's control.
     */
    public static Control createSpace(Composite parent) {
        Label space = new Label(parent, SWT.NONE);
        if (parent.getLayout() instanceof GridLayout) {
            GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, ((GridLayout) parent.getLayout()).numColumns, 1);
            gd.heightHint = new PixelConverter(parent).convertHeightInCharsToPixels(1) / 2;
            space.setLayoutData(gd);
        }
        return space;
    }

    /**
     * Creates grid data that fills its cell. A control that grabs space gets a moderate size
     * hint in that direction, so that long contents (e.g. of a tree) do not size the dialog.
     */
    public static GridData createGridData(Control control, boolean grabHorizontal, boolean grabVertical) {
        GridData gd = new GridData(SWT.FILL, SWT.FILL, grabHorizontal, grabVertical);
        PixelConverter pc = new PixelConverter(control);
        if (grabHorizontal) {
            gd.widthHint = pc.convertWidthInCharsToPixels(40);
        }
        if (grabVertical) {
            gd.heightHint = pc.convertHeightInCharsToPixels(8);
        }
        return gd;
    }

    /**
     * Returns the number of rows that a drop-down list of the given number of items shows.
     */
    public static int computeListHeight(int itemCount) {
        return Math.max(1, Math.min(itemCount, MAX_LIST_HEIGHT));
    }

    /**
     * A label provider for structured viewers that shows the styled text and image of a
     * delegate. A delegate that also implements {@code IColorProvider} sets the colors.
     */
    public static class StyledLabelProvider extends DelegatingStyledCellLabelProvider {

        /**
         * Creates the provider.
         *
         * @param delegate
         *            The delegate giving text and image. Must not be {@code null}.
         */
        public StyledLabelProvider(AStyledLabelProviderDelegate delegate) {
            super(delegate);
        }

        @Override
        protected StyledString getStyledText(Object element) {
            // The cell update needs a non-null text.
            StyledString text = super.getStyledText(element);
            return text != null ? text : new StyledString();
        }

        /**
         * Gives the styled text and image of an element.
         */
        public abstract static class AStyledLabelProviderDelegate extends LabelProvider implements IStyledLabelProvider {

            @Override
            public abstract StyledString getStyledText(Object element);

            @Override
            public Image getImage(Object element) {
                return null;
            }

            @Override
            public String getText(Object element) {
                StyledString text = getStyledText(element);
                return text != null ? text.getString() : ""; //$NON-NLS-1$
            }
        }
    }

    /**
     * Shows text in the qualifier color, e.g. a value that another one supersedes.
     */
    public static class ShadowedStyler extends StyledString.Styler {
        @Override
        public void applyStyles(TextStyle textStyle) {
            textStyle.foreground = JFaceResources.getColorRegistry().get(JFacePreferences.QUALIFIER_COLOR);
        }
    }

    /**
     * Shows text in the color of disabled widgets.
     */
    public static class DisabledStyler extends StyledString.Styler {
        @Override
        public void applyStyles(TextStyle textStyle) {
            textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
        }
    }
}
