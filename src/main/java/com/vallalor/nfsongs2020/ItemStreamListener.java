package com.vallalor.nfsongs2020;

final class ItemStreamListener implements StreamInfoTask.Listener {
    final Audio568962 owner;

    final AudioItem item;

    ItemStreamListener(Audio568962 owner, AudioItem item) {
        super();

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ResultItem result) { owner.showTrackInfo(item, result); }

    @Override
    public final void onError(String error, int resultCode) {
        // Only result codes -3 and -1 record the error on the owner. Any other code is ignored.
        if(resultCode == -3 || resultCode == -1) owner.lastBadHtml = error;
    }
}
