package com.talnolix.balkisee;

final class Audio589648$17 implements TrackInfoListener {

final Audio589648 audio;
final AudioItem item;

Audio589648$17(Audio589648 audio, AudioItem item) {
 this.audio = audio;
 this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
 // Dialog 3 is dismissed and the request cancelled first. Every field is filled before dialog 2 is
 // shown.
 audio.removeDialog(3);
 Audio589648.cancelTrackInfoRequest(audio);
 audio.trackInfoTitle = item.title;
 if (trackInfo != null) {
   audio.trackInfoArtist = trackInfo.artist;
   audio.trackInfoAlbum = trackInfo.album;
   audio.trackInfoYear = trackInfo.year;
 } else {
   // With no track info, artist, album and year are blanked rather than left from the previous
   // item.
   audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
 }
 audio.trackInfoShoutcast = "";
 audio.trackInfoDescription = item.description;
 Audio589648.updateTrackInfo(audio);
 audio.showingTrackInfo = true;      
 Audio589648.prepareTrackInfoDialog(audio);
 audio.showDialog(2);
}

}
