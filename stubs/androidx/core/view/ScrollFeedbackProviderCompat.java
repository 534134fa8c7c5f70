// Stand-in for androidx.core's ScrollFeedbackProviderCompat, whose ScrollFeedbackProviderImpl is
// not public in the published library.
package androidx.core.view;

public final class ScrollFeedbackProviderCompat {
    public interface ScrollFeedbackProviderImpl {
        void onScrollProgress(int inputDeviceId, int source, int axis, int deltaInPixels);

        void onScrollLimit(int inputDeviceId, int source, int axis, boolean isStart);
    }
}
