/*
 * When run, removes the owner's dialog 3 and fills the owner's track-info fields from the
 * AudioItem alone. It blanks artist, album, year and Shoutcast, then refreshes the view and shows
 * dialog 2.
 */
package com.fenvetor.newjersey;

final class Radio131555ShowTrackInfoRunnable implements Runnable
{
    final Radio131555 owner;
    final AudioItem item;

    Radio131555ShowTrackInfoRunnable( Radio131555 radio, AudioItem audioItem )
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        owner.clearTrackInfo();
        // Here the state is reset before the fields are set, while the track-info listener resets
        // it after refreshing.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }

}
