/*
 * Checks CircularProgressBar's values and animation callbacks. A set value above 100 is clamped
 * and shown as the title. Two rings animate to their targets, each with start, update and end
 * calls. Animations started after cancelAnimations neither move the value nor call the listener.
 */
package com.telrodor.simplitecapp.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircularProgressBarTest {

    private static class Recorder implements CircularProgressBar.ProgressListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onProgressStart() {
            calls.add("start");
        }

        @Override
        public void onProgressUpdate(int progress) {
            // Records update only once however many frames report, so the call list does not
            // depend on frame timing.
            if (!calls.contains("update")) {
                calls.add("update");
            }
        }

        @Override
        public void onProgressEnd() {
            calls.add("end");
        }
    }

    @Test
    public void takesTheValuesItsCallerSets() {
        CircularProgressBar bar = new CircularProgressBar(RuntimeEnvironment.getApplication());
        bar.setShowProgress1Title(true);

        // 150 lies above the range and is held at 100, which also becomes the title while the ring
        // 1 title is shown.
        bar.setProgress1(150);
        assertEquals(100, bar.getProgress1());
        assertEquals("100", bar.getTitle());

        Recorder ring1 = new Recorder();
        Recorder ring3 = new Recorder();
        bar.animateProgress1(0, 40, ring1);
        bar.animateProgress3(0, 70, ring3);
        // Two seconds of looper time lets both animations reach their ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(40, bar.getProgress1());
        assertEquals(70, bar.getProgress3());
        assertEquals("[start, update, end]", ring1.calls.toString());
        assertEquals("[start, update, end]", ring3.calls.toString());
        assertFalse(bar.getIsProgress1Running());
    }

    @Test
    public void cancelledAnimationsStaySilent() {
        CircularProgressBar bar = new CircularProgressBar(RuntimeEnvironment.getApplication());
        Recorder ring = new Recorder();

        // Cancelling before the animation starts still stops it: progress stays at 0 and the
        // listener gets no call.
        bar.cancelAnimations();
        bar.animateProgress1(0, 40, ring);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(0, bar.getProgress1());
        assertEquals("[]", ring.calls.toString());
    }
}
