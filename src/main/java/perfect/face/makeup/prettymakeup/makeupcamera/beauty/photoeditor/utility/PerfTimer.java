/*
 * Measures elapsed time with System.nanoTime in numbered slots. Each slot holds a stack of start
 * marks, so timings in the same slot can nest. A mark pushes the current time, and stop pops the
 * newest mark and reports the time since it. One shared instance is reached through getInstance.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Performance timer.
 */
public class PerfTimer {
    private Map<Integer, List<Long>> timeMarks = new HashMap<>();

    private PerfTimer() {
    }

    public void mark() {
        this.markSlot(0);
    }

    public void markSlot(int slot) {
        long now = System.nanoTime();
        List<Long> marks = this.timeMarks.get(slot);
        if (marks == null) {
            marks = new ArrayList<>();
            this.timeMarks.put(slot, marks);
        }

        marks.add(now);
    }

    public long stop(int slot, TimeUnit unit) {
        List<Long> marks = this.timeMarks.get(slot);
        if (marks == null) {
            // A return of -1 means the slot has no pending mark, either because it was never used
            // or because all its marks were already stopped.
            return -1L;
        } else {
            int i = marks.size() - 1;
            if (i < 0) {
                return -1L;
            } else {
                long now = System.nanoTime();
                long elapsed = now - marks.remove(i);
                // Example: a mark taken 2,500,000 ns ago and stopped in MILLISECONDS gives 2,
                // because convert truncates.
                return unit == TimeUnit.NANOSECONDS ? elapsed : unit.convert(elapsed, TimeUnit.NANOSECONDS);
            }
        }
    }

    public String formatElapsed(String format) {
        return this.formatElapsed(format, 0, TimeUnit.MILLISECONDS);
    }

    public String formatElapsed(String format, int slot, TimeUnit unit) {
        long elapsed = this.stop(slot, unit);
        return String.format(Locale.US, format, new Object[]{elapsed});
    }

    public static PerfTimer getInstance() {
        return PerfTimer.InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static PerfTimer instance = new PerfTimer();
    }
}
