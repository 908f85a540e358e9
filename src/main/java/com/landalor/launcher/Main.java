package com.landalor.launcher;

/**
 * Entry point for the LandaLor launcher. Passes the command-line
 * arguments through to the GUI.
 */
public class Main {
    public static void main(String[] args) {
        LauncherGui.main(args);
    }
}
