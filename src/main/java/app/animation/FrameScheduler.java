package app.animation;

/**
 * Schedules the next animation frame for {@link AnimationHandler}.
 */
public interface FrameScheduler
{
    void postFrameCallback(Runnable runnable);

    boolean isCurrentThread();
}
