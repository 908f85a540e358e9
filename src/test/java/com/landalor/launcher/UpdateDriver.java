package com.landalor.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/**
 * Test helper run by LauncherUpdateIT in a JVM of its own: starts the launcher as its main does and
 * answers the update question with Yes or No, as its argument says.
 */
public final class UpdateDriver {
    public static void main(String[] args) throws Exception {
        LauncherGui.main(new String[0]);
        if (args[0].equals("yes")) {
            // The launcher itself ends this JVM once it has started the new jar.
            SwingHelper.answerDialog("Update Available", JOptionPane.YES_OPTION);
            return;
        }
        SwingHelper.answerDialog("Update Available", JOptionPane.NO_OPTION);
        Path download = Path.of(".landalor", "landalor-launcher-update.jar");
        SwingHelper.waitFor(() -> !Files.exists(download), "the download to be deleted");
        System.exit(0);
    }
}
