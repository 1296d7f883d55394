package com.pelvitix.mclan.elyna.app;

final class Audio494375$18
implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio494375 activity;

    Audio494375$18(Audio494375 activity, AudioItem item) {
        this.activity = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio494375.access$5300(this.activity);
        Audio494375.access$5500(this.activity);
        this.activity.trackInfoTitle = this.val$item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        Audio494375.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
