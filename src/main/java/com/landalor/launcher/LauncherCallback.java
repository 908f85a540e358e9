package com.landalor.launcher;

/**
 * Callback interface for launcher progress updates.
 */
public interface LauncherCallback {
    /**
     * Set the status text.
     */
    void setStatus(String status);

    /**
     * Set the progress value.
     */
    void setProgress(int progress);

    /**
     * Set the maximum progress value.
     */
    void setMax(int max);

    /**
     * Log a message.
     */
    void log(String message);
}
