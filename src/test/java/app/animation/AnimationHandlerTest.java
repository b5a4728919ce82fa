/*
 * Drives AnimationHandler with a fake FrameScheduler that only stores the posted frame callbacks
 * in a list. runFrame then runs each frame by hand, so the test can check which animation
 * callbacks ran. It also checks that a callback with a delay waits for the clock, and that no new
 * frame is posted once every callback has been removed.
 */
package app.animation;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationHandlerTest {
    private final List<Runnable> posted = new ArrayList<>();

    /**
     * Runs the oldest posted frame; when none was posted, remove throws and the test fails.
     */
    private void runFrame() {
        Runnable next = posted.remove(0);
        next.run();
    }

    @Test
    public void frameLoopRunsCallbacksHonoursDelayAndStopsWhenEmpty() {
        AnimationHandler handler = new AnimationHandler(new FrameScheduler() {
            @Override public void postFrameCallback(Runnable runnable) { posted.add(runnable); }
            @Override public boolean isCurrentThread() { return true; }
        });
        final List<String> calls = new ArrayList<>();
        AnimationHandler.AnimationFrameCallback now = frameTime -> calls.add("now");
        AnimationHandler.AnimationFrameCallback later = frameTime -> calls.add("later");
        handler.addAnimationFrameCallback(now, 0);
        // Adding the same callback twice still yields one "now" per frame, as the first frame's
        // assertion shows.
        handler.addAnimationFrameCallback(now, 0);
        handler.addAnimationFrameCallback(later, 100);
        // Three additions post only one frame.
        assertEquals(1, posted.size());

        runFrame();
        assertEquals(List.of("now"), calls);
        assertEquals(1, posted.size());

        // Moves Robolectric's clock past the 100 ms delay so "later" runs in the second frame.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(200));
        runFrame();
        assertEquals(List.of("now", "now", "later"), calls);

        handler.removeCallback(now);
        handler.removeCallback(later);
        runFrame();
        assertEquals(3, calls.size());
        // With no callbacks left, the handler posts no further frame.
        assertEquals(0, posted.size());
    }
}
