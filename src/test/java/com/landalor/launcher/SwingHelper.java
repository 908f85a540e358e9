/*
 * Helpers for driving the launcher's Swing window from tests. find walks a component tree on the
 * event dispatch thread through onEdt. waitFor polls a condition from the calling thread.
 * answerDialog uses both: it polls every open window for a titled dialog, finds the JOptionPane
 * inside it, reads the pane's message and sets the answer on the event thread.
 */
package com.landalor.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helpers that drive the launcher's window and its dialogs. */
final class SwingHelper {
    /**
     * Blocks the caller until supplier has run on the event dispatch thread, and the
     * AtomicReference carries its value back. Calling this from the event thread itself makes
     * invokeAndWait throw an Error.
     */
    static <T> T onEdt(Supplier<T> supplier) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        return result.get();
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) throws Exception {
        return onEdt(() -> search(root, type, text));
    }

    private static <T extends Component> T search(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            // The search is depth-first and the first match wins. The class must equal type
            // exactly, so a subclass never matches. Only buttons give text, so a non-null text can
            // only match an AbstractButton.
            if (child.getClass() == type && (text == null || text.equals(textOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = search((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component c) {
        return c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
    }

    static void waitFor(Supplier<Boolean> condition, String what) throws Exception {
        // 1200 polls 100 ms apart give about two minutes before the AssertionError.
        for (int i = 0; i < 1200; i++) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Waits for the option dialog with this title, answers it with value and returns its message. */
    static String answerDialog(String title, Object value) throws Exception {
        AtomicReference<JOptionPane> pane = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    pane.set(search((JDialog) w, JOptionPane.class, null));
                    return pane.get() != null;
                }
            }
            return false;
        }, "dialog " + title);
        // The message is read while the dialog still shows, before the answer is set.
        String message = String.valueOf(pane.get().getMessage());
        SwingUtilities.invokeAndWait(() -> pane.get().setValue(value));
        return message;
    }
}
