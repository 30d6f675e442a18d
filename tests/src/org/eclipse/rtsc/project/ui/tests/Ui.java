package org.eclipse.rtsc.project.ui.tests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** Widget helpers for driving dialogs and pages the way a user does. */
final class Ui {

    static <T extends Control> List<T> find(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control c : root.getChildren()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Composite)
                found.addAll(find((Composite) c, type));
        }
        return found;
    }

    static Button button(Composite root, String label) {
        for (Button b : find(root, Button.class))
            if (b.getText().replace("&", "").equals(label))
                return b;
        throw new AssertionError("no button " + label);
    }

    /** Clicks a push button, or flips a toggle, or selects a radio button. */
    static void click(Button b) {
        if ((b.getStyle() & SWT.RADIO) != 0) {
            for (Button other : find(b.getParent(), Button.class))
                if ((other.getStyle() & SWT.RADIO) != 0)
                    other.setSelection(false);
            b.setSelection(true);
        } else if ((b.getStyle() & SWT.TOGGLE) != 0) {
            b.setSelection(!b.getSelection());
        }
        b.notifyListeners(SWT.Selection, new Event());
        check();
    }

    /** A failure in a dialog action, rethrown once the action that opened the dialog returns. */
    private static Throwable failure;

    /** The dialog action still waiting for its dialog. */
    private static Runnable pending;

    private static void check() {
        if (pending != null) {
            Display.getCurrent().timerExec(-1, pending);
            pending = null;
            throw new AssertionError("no dialog opened");
        }
        Throwable t = failure;
        failure = null;
        if (t instanceof Error)
            throw (Error) t;
        if (t != null)
            throw new AssertionError(t);
    }

    static void pressOk(Shell shell) {
        for (Button b : find(shell, Button.class))
            if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())) {
                click(b);
                return;
            }
        throw new AssertionError("no OK button");
    }

    /** Runs the action on the next dialog shell that opens (call before the action that opens it). */
    static void onDialog(Consumer<Shell> action) {
        Display display = Display.getCurrent();
        List<Shell> before = Arrays.asList(display.getShells());
        pending = new Runnable() {
            @Override
            public void run() {
                for (Shell s : display.getShells())
                    if (!before.contains(s) && s.isVisible() && s.getData() instanceof Window) {
                        pending = null;
                        try {
                            action.accept(s);
                        } catch (Throwable t) {
                            failure = t;
                            s.close();
                        }
                        return;
                    }
                display.timerExec(50, this);
            }
        };
        display.timerExec(50, pending);
    }

    /** Labels of the children of the top-level tree items. */
    static List<String> labels(Tree tree) {
        List<String> labels = new ArrayList<>();
        for (TreeItem top : tree.getItems()) {
            labels.add(top.getText());
            for (TreeItem child : top.getItems())
                labels.add("  " + child.getText());
        }
        return labels;
    }

    static TreeItem item(Tree tree, String prefix) {
        for (TreeItem top : tree.getItems())
            for (TreeItem child : top.getItems())
                if (child.getText().startsWith(prefix))
                    return child;
        throw new AssertionError("no item " + prefix + " in " + labels(tree));
    }

    static void select(Tree tree, String prefix, boolean doubleClick) {
        TreeItem item = item(tree, prefix);
        tree.setSelection(item);
        Event e = new Event();
        e.item = item;
        tree.notifyListeners(doubleClick ? SWT.DefaultSelection : SWT.Selection, e);
        check();
    }

    private Ui() {
    }
}
