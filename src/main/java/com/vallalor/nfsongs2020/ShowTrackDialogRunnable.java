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
     * The pending task and item are cleared here before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio568962.D_PROGRESS);

        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(Audio568962.D_INFO);
    }
}
