package com.pelvitix.mclan.elyna.app;

final class Audio494375$17
implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audio494375 activity;

    Audio494375$17(Audio494375 activity, AudioItem item) {
        this.activity = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info still opens dialog 2, with
        // empty artist, album and year instead of nulls.
        this.activity.removeDialog(3);
        Audio494375.access$5300(this.activity);
        this.activity.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever info holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        Audio494375.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio494375.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
