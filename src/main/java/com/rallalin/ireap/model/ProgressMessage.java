package com.rallalin.ireap.model;

/**
 * One progress update of a background task: the step reached out of max, with a message to show.
 */
public class ProgressMessage {

    private int max;
    private int progress;
    private String message;

    public int getMax() {
        return max;
    }

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

}
