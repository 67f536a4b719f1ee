package com.talnolix.balkisee;

final class Audio589660$17 implements TrackInfoListener
{

    final Audio589660 owner;

    final AudioItem item;

    Audio589660$17(Audio589660 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown below.
        owner.removeDialog(3);
        Audio589660.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings, never null.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared for a single item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called only after every trackInfo field is set, so it sees the values for this item.
        Audio589660.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio589660.access$5500(owner);
        owner.showDialog(2);
    }
}
