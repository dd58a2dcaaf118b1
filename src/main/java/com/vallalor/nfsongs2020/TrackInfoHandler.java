package com.vallalor.nfsongs2020;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio568962 owner;

    final AudioItem item;

    TrackInfoHandler(Audio568962 owner, AudioItem item) {
        super();

        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. With null info, artist, album and genre become
     * empty strings rather than keeping the previous track's values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio568962.resetDialogs(owner);

        owner.itemTitle = item.title;

        if(info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }

        owner.subtitle = "";

        owner.itemDetail = item.detail;

        Audio568962.refreshInfo(owner);

        // The info-shown flag is set after refreshInfo, and playback is cleared just before dialog
        // 2 opens.
        owner.infoShown = true;

        Audio568962.clearPlayback(owner);

        owner.showDialog(2);
    }
}
