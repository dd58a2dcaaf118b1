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
        // Only a page that cannot be read or is not a statistics page records the error on the owner.
        // Any other code is ignored.
        if(resultCode == StreamInfoTask.ERROR_CANNOT_READ || resultCode == StreamInfoTask.ERROR_BAD_PAGE) owner.lastBadHtml = error;
    }
}
