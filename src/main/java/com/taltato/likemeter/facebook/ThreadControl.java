package com.taltato.likemeter.facebook;

/**
 * Lets the UI thread pause, resume and cancel a worker loop, which calls waitIfPaused between
 * steps.
 */
public class ThreadControl {
    private boolean paused = false;
    private boolean cancelled = false;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /**
     * Also releases a worker waiting in waitIfPaused.
     */
    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Blocks the calling worker while paused, until resume or cancel.
     */
    public synchronized void waitIfPaused() throws InterruptedException {
        while (paused && !cancelled) {
            wait();
        }
    }
}
