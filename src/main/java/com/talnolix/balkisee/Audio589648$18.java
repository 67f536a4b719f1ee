package com.talnolix.balkisee;

/**
 * Shows track info built only from the item's title and description. Artist, album, year and
 * shoutcast are always blank.
 */
final class Audio589648$18 implements Runnable {

final Audio589648 audio;
final AudioItem item;

Audio589648$18(Audio589648 audio, AudioItem item) {
 this.audio = audio;
 this.item = item;
}

@Override
public final void run() {
 audio.removeDialog(3);
 Audio589648.cancelTrackInfoRequest(audio);
 Audio589648.prepareTrackInfoDialog(audio);
 audio.trackInfoTitle = item.title;
 audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
 audio.trackInfoShoutcast = "";
 audio.trackInfoDescription = item.description;
 Audio589648.updateTrackInfo(audio);
 audio.showingTrackInfo = true;      
 audio.showDialog(2);
}

}
