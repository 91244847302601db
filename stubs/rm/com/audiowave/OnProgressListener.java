// Stand-in for the audiowave library's OnProgressListener, which is not available here.
package rm.com.audiowave;

/**
 * Progress callbacks of an AudioWaveView, in percent 0..100.
 */
public interface OnProgressListener {
    void onStartTracking(float progress);

    void onStopTracking(float progress);

    void onProgressChanged(float progress, boolean byUser);
}
