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
     * Dialog 3 is removed before dialog 2 is shown. With null info, artist, album and year become
     * empty strings rather than keeping the previous track's values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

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
        // before dialog 2 opens.
        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;

        owner.showDialog(2);
    }
}
