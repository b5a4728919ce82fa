/*
 * Runs a per-thread frame loop that calls registered animation callbacks once per frame with a
 * shared frame time. getInstance lazily creates one handler per thread, backed by a Choreographer
 * scheduler. Adding the first callback posts the first frame, and on API 33 and above it also
 * reads the system duration scale and registers a listener that keeps durationScale current. Each
 * frame stamps the uptime, runs every non-null callback whose delay has passed, compacts removed
 * slots, and posts the next frame while any callbacks remain. Removal nulls a slot rather than
 * shifting the list, so an index loop over the list stays valid during a frame.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

/**
 * Per-thread handler that drives the timing pulse shared by all active
 * animations, so that they all use the same frame time.
 *
 * Frames are scheduled through a FrameScheduler, by default one backed
 * by the Choreographer.
 */
public class AnimationHandler
{
    /**
     * Holds one handler per thread. It is a raw ThreadLocal, so getInstance must cast the result.
     */
    private static final ThreadLocal instances = new ThreadLocal();
    public float durationScale; // duration scale
    private boolean needsCleanup;
    /**
     * Maps a callback to the uptime in milliseconds that must be passed before it first runs. An
     * entry exists only for callbacks added with a positive delay.
     */
    private final SimpleArrayMap startTimes;
    long lastFrameTime;
    private FrameScheduler scheduler;
    public DurationScaleSource durationScaleSource;
    private final FrameRunnable frameCallback;
    private final Runnable frameCallbackRunnable;
    /**
     * May hold null slots left by removeCallback until cleanUpCallbacks runs after the current
     * frame.
     */
    final ArrayList callbacks;

    public AnimationHandler(FrameScheduler frameScheduler)
    {
        startTimes = new SimpleArrayMap();
        callbacks = new ArrayList();
        frameCallback = new FrameRunnable();
        frameCallbackRunnable = () -> {
            frameCallback.doFrame();
        };
        lastFrameTime = 0L;
        needsCleanup = false;
        durationScale = 1.0F;
        scheduler = frameScheduler;
    }

    private void cleanUpCallbacks()
    {
        if(needsCleanup)
        {
            // Walks backwards so that removing index i does not shift entries that have not been
            // visited yet.
            for(int i = callbacks.size() - 1; i >= 0; i--)
                if(callbacks.get(i) == null)
                    callbacks.remove(i);

            // Once the list is empty, the duration scale listener is released. It is registered
            // again when addAnimationFrameCallback next sees an empty list.
            if(callbacks.size() == 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                durationScaleSource.unregister();
            needsCleanup = false;
        }
    }

    static AnimationHandler getInstance()
    {
        ThreadLocal threadlocal = instances;
        if(threadlocal.get() == null)
            threadlocal.set(new AnimationHandler(new ChoreographerScheduler()));
        return (AnimationHandler)threadlocal.get();
    }

    /**
     * A callback with no start time is always due. For example, with a delay of 50 added at uptime
     * 1000, the start time is 1050: the callback is not due at 1050, and at 1051 it is due and the
     * entry is dropped.
     */
    private boolean isCallbackDue(AnimationFrameCallback callback, long currentTime)
    {
        Long startTime = (Long)startTimes.get(callback);
        if(startTime == null)
            return true;
        if(startTime.longValue() < currentTime)
        {
            startTimes.remove(callback);
            return true;
        } else
        {
            return false;
        }
    }

    void addAnimationFrameCallback(AnimationFrameCallback callback, long delay)
    {
        // An empty list means no frame is pending, so the loop is started here. A list holding
        // only null slots still counts as non-empty, and a frame is already queued in that case.
        if(callbacks.size() == 0)
        {
            scheduler.postFrameCallback(frameCallbackRunnable);
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                durationScale = ValueAnimator.getDurationScale();
                if(durationScaleSource == null)
                    durationScaleSource = new DurationScaleRegistrar();
                durationScaleSource.register();
            }
        }
        // A repeated add does not duplicate the callback, but a positive delay still replaces its
        // start time.
        if(!callbacks.contains(callback))
            callbacks.add(callback);
        if(delay > 0L)
            startTimes.put(callback, Long.valueOf(SystemClock.uptimeMillis() + delay));
    }

    void doAnimationFrame(long frameTime)
    {
        // Read once, so every callback in this frame is checked against the same instant. The size
        // is re-read on each pass, so callbacks added during the loop run in the same frame. The
        // boolean each callback returns is ignored.
        long currentTime = SystemClock.uptimeMillis();
        for(int i = 0; i < callbacks.size(); i++)
        {
            AnimationFrameCallback callback = (AnimationFrameCallback)callbacks.get(i);
            if(callback != null && isCallbackDue(callback, currentTime))
                callback.doAnimationFrame(frameTime);
        }

        cleanUpCallbacks();
    }

    public float getDurationScale()
    {
        return durationScale;
    }

    boolean isCurrentThread()
    {
        return scheduler.isCurrentThread();
    }

    void removeCallback(AnimationFrameCallback callback)
    {
        startTimes.remove(callback);
        int i = callbacks.indexOf(callback);
        if(i >= 0)
        {
            // Nulls the slot instead of removing it, so an index loop in progress in
            // doAnimationFrame is not shifted.
            callbacks.set(i, null);
            needsCleanup = true;
        }
    }

    interface AnimationFrameCallback
    {

        boolean doAnimationFrame(long frameTime);
    }

    static final class ChoreographerScheduler
        implements FrameScheduler
    {

        /**
         * Both fields bind to the thread that constructs the scheduler. Choreographer.getInstance
         * needs that thread to have a Looper.
         */
        private final Choreographer choreographer = Choreographer.getInstance();
        private final Looper looper = Looper.myLooper();

        @Override
        public boolean isCurrentThread()
        {
            boolean flag;
            if(Thread.currentThread() == looper.getThread())
                flag = true;
            else
                flag = false;
            return flag;
        }

        @Override
        public void postFrameCallback(Runnable runnable)
        {
            // The Choreographer's frame time in nanoseconds is discarded. FrameRunnable takes its
            // own uptime in milliseconds instead.
            choreographer.postFrameCallback((frameTimeNanos) -> {
                runnable.run();
            });
        }
    }

    private class FrameRunnable
    {

        void doFrame()
        {
            lastFrameTime = SystemClock.uptimeMillis();
            doAnimationFrame(lastFrameTime);
            // Posts the next frame only while callbacks remain after cleanup, so the loop stops by
            // itself when the last callback is removed.
            if(callbacks.size() > 0)
                scheduler.postFrameCallback(frameCallbackRunnable);
        }
    }

    public class DurationScaleRegistrar
        implements DurationScaleSource
    {

        ValueAnimator.DurationScaleChangeListener listener;

        @Override
        public boolean register()
        {
            // Registers only once. While a listener is held, further calls return true without
            // registering again.
            if(listener == null)
                return ValueAnimator.registerDurationScaleChangeListener(listener = (scale) -> {
                    durationScale = scale;
                });
            else
                return true;
        }

        @Override
        public boolean unregister()
        {
            boolean unregistered = ValueAnimator.unregisterDurationScaleChangeListener(listener);
            listener = null;
            return unregistered;
        }

        public DurationScaleRegistrar()
        {
        }
    }

    public interface DurationScaleSource
    {

        boolean register();

        boolean unregister();
    }
}
