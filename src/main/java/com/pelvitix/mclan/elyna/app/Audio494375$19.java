package com.pelvitix.mclan.elyna.app;

import android.widget.Toast;

final class Audio494375$19
implements Runnable {
    final /* synthetic */ Audio494375 activity;

    Audio494375$19(Audio494375 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast appears.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
