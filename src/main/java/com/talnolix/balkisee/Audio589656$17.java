package com.talnolix.balkisee;

final class Audio589656$17 implements TrackInfoListener {

final Audio589656 audio;
final AudioItem item;

Audio589656$17(Audio589656 audio, AudioItem item) {
 this.audio = audio;
 this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
 // Dialog 3 is dismissed and the request cancelled first. Every field is filled before dialog 2 is
 // shown.
 audio.removeDialog(3);
 Audio589656.cancelTrackInfoRequest(audio);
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
 Audio589656.updateTrackInfo(audio);
 audio.showingTrackInfo = true;      
 Audio589656.prepareTrackInfoDialog(audio);
 audio.showDialog(2);
}

}
