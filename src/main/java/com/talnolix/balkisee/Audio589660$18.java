package com.talnolix.balkisee;

final class Audio589660$18 implements Runnable
{

    final Audio589660 owner;

    final AudioItem item;

    Audio589660$18(Audio589660 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available: the dialog shows only the item's title and
        // description.
        owner.removeDialog(3);
        Audio589660.access$5300(owner);
        Audio589660.access$5500(owner);
        // Every other field is set to an empty string so that nothing from an earlier item
        // remains.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio589660.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
