package com.ixvoza.netperform;

/**
 * The NetPerformStateListener interface offers possibility to get information about state of actual NetPerform processing.
 *
 * @see NetPerformContext
 */
public interface NetPerformStateListener
{
    /**
     * Causes passed to onError(Error); these two values are the only ones defined.
     */
    enum Error
    {
        MISSING_PERMISSIONS,
        DEACTIVATED_REMOTELY
    }

    /**
     * Interface method implementation, when personalization enabled.
     */
    void onPersonalizedStarted();

    /**
     * Interface method implementation, when personalization disabled.
     */
    void onPersonalizedStopped();

    /**
     * Method when tracking activity starts.
     */
    void onStarted();

    /**
     * Method when tracking activity stops.
     */
    void onStopped();

    /**
     * Method when an error occurred.
     *
     * @param error the {@link Error} that occurred
     */
    void onError(NetPerformStateListener.Error error);

    /**
     * Method when personalization updated.
     */
    void onPersonalizationUpdated();
}
