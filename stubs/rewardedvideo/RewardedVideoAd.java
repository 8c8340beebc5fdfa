// Stand-in for a rewarded-video ad network SDK (the code names none): it has no video to show, so it pays no reward.
package rewardedvideo;

public class RewardedVideoAd {

    public interface Listener {
        void onVideoUnavailable();
        void onVideoWatchedToEnd();
    }

    private static RewardedVideoAd instance;

    private Listener listener;

    public static synchronized RewardedVideoAd getInstance() {
        if (instance == null) {
            instance = new RewardedVideoAd();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows a loaded video; the stand-in never has one.
     */
    public void show() {
        if (listener != null) {
            listener.onVideoUnavailable();
        }
    }

    /**
     * Reports a video watched to the end. Nothing here calls it: only a test does.
     */
    public void reportWatchedToEnd() {
        if (listener != null) {
            listener.onVideoWatchedToEnd();
        }
    }
}
