package com.pelvitix.mclan.elyna.app;

final class Audio494375$16
implements DownloadTask.Listener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio494375 activity;

    Audio494375$16(Audio494375 activity, AudioItem item) {
        this.activity = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Only error codes -3 and -1 record the failing url in lastUrl; any other code leaves it
        // unchanged.
        Audio494375.access$3300(this.activity, this.val$item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastUrl = url;
        }
    }
}
