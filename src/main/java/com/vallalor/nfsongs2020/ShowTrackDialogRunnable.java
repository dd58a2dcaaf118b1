package com.vallalor.nfsongs2020;

final class ShowTrackDialogRunnable implements Runnable {
    final Audio568962 owner;

    final AudioItem item;

    ShowTrackDialogRunnable(Audio568962 owner, AudioItem item) {
        super();

        this.owner = owner;
        this.item = item;
    }

    /**
     * Same steps as the track-info path but with no lookup: every metadata field is blanked.
     * Playback is cleared here before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio568962.resetDialogs(owner);
        Audio568962.clearPlayback(owner);

        owner.itemTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.subtitle = "";
        owner.itemDetail = item.detail;

        Audio568962.refreshInfo(owner);

        owner.infoShown = true;

        owner.showDialog(2);
    }
}
