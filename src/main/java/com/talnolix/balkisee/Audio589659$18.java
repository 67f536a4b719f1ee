package com.talnolix.balkisee;

final class Audio589659$18 implements Runnable {
	final Audio589659 this$0;
	final AudioItem item;
	
	Audio589659$18(Audio589659 audio589659, AudioItem audioItem) {
		this$0 = audio589659;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This is the same result as a null TrackInfo in Audio589659$17, except access$5500 runs
		// before the fields are set.
		this.this$0.removeDialog(3);
		Audio589659.access$5300(this.this$0);
		Audio589659.access$5500(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		// Only the title and description come from the item; the other fields are cleared.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		Audio589659.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
