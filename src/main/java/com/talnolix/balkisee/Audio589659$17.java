package com.talnolix.balkisee;

final class Audio589659$17 implements TrackInfoListener {
	final Audio589659 this$0;
	final AudioItem item;
	
	Audio589659$17(Audio589659 audio589659, AudioItem audioItem) {
		this$0 = audio589659;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfoObject) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.this$0.removeDialog(3);
		Audio589659.access$5300(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		// With no track info, artist, album and year are set to empty strings so dialog 2 shows no
		// values left from an earlier item.
		if (trackInfoObject != null) {
			this.this$0.trackInfoArtist = trackInfoObject.artist;
			this.this$0.trackInfoAlbum = trackInfoObject.album;
			this.this$0.trackInfoYear = trackInfoObject.year;
		}else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		Audio589659.access$5100(this.this$0);
		// This is set before showDialog so the flag is already true when dialog 2 is built.
		this.this$0.showingTrackInfo = true;
		Audio589659.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
