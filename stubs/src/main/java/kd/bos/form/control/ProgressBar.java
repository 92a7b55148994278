// Stand-in for the host platform: a progress bar; while started, each tick asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setPercent(int percent) { this.percent = percent; }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public int getPercent() { return percent; }
    public String getText() { return text; }

    /** One tick: asks the listeners for the progress; 100 or more ends the run. */
    public void tick() {
        ProgressEvent evt = new ProgressEvent(this, percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        if (evt.getProgress() >= 100) {
            running = false;
        }
    }
}
