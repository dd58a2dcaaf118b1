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
     * The progress dialog is removed before the info dialog is shown. With null info, artist, album and year become
     * empty strings rather than keeping the previous track's values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio568962.D_PROGRESS);

        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;

        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        // The info-shown flag is set after the scroll reset, and the pending item is cleared just
        // before the info dialog opens.
        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;

        owner.showDialog(Audio568962.D_INFO);
    }
}
