/* Stand-in for the Kingdee Cosmic platform: ProgressBar. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        // Here start fires onProgress at once, while the platform's client then polls on a timer.
        state.put("running", true);
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
    }

    /** Stand-in: one poll of a running bar (the client's timer tick); fires onProgress. */
    public void tick() {
        if (Boolean.TRUE.equals(state.get("running"))) {
            ProgressEvent e = new ProgressEvent(this);
            for (ProgresssListener l : new ArrayList<>(listeners)) {
                l.onProgress(e);
            }
        }
    }

    public void stop() {
        state.put("running", false);
    }
}
