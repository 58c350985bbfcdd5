/*
 * Checks that BackgroundTask runs onTaskDone on a worker thread, that reports from there reach the
 * EventDispatcher only once the main looper runs, and that stop ends a task that polls isStopped.
 */
package telrodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telrodor.com.dispatch.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    private final List<String> received = new ArrayList<>();

    private final EventDispatcher dispatcher = new EventDispatcher() {
        @Override
        public void onMessage(String name, Object payload) {
            received.add(name + "=" + payload);
        }
    };

    @Test
    public void workerReportReachesTheDispatcherOnTheMainLooper() throws Exception {
        BackgroundTask task = new BackgroundTask(1) {
            @Override
            public void onTaskDone() {
                report("Progress", 42);
            }
        };
        assertTrue(task.startWith(dispatcher));
        // Polls up to 200 times 10 ms, about 2 s, for the worker to finish.
        for (int i = 0; i < 200 && !task.isFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(task.isFinished());
        assertTrue(received.isEmpty());   // posted from the worker: waits for the main looper
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Progress=42]", received.toString());
    }

    @Test
    public void mainThreadPostRunsAtOnce() {
        // Posted from the test's own thread, which is the main looper thread under Robolectric, so
        // delivery needs no idle.
        dispatcher.postWithPayload("Now", "x");
        assertEquals("[Now=x]", received.toString());
    }

    @Test
    public void stopEndsALongTask() {
        BackgroundTask task = new BackgroundTask(1) {
            @Override
            public void onTaskDone() {
                // Spins until stop is called, so the task only ends through stop.
                while (!isStopped()) {
                    Thread.yield();
                }
            }
        };
        task.startWith(dispatcher);
        task.stop();
        assertTrue(task.isStopped());
        // waitFor reports false for this stopped task.
        assertEquals(false, task.waitFor(100, 10));
    }
}
