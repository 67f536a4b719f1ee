package com.talnolix.balkisee;

final class Audio589659$16 implements UrlFetcher.Listener {
	final Audio589659 this$0;
	final AudioItem item;
	
	Audio589659$16(Audio589659 audio589659, AudioItem audioItem) {
		this$0 = audio589659;
		item = audioItem;
	}

	@Override
	public final void onFetched(FetcherOutput fetcherOutput) {
		Audio589659.access$3300(this.this$0, item, fetcherOutput);
	}

	@Override
	public final void onStatus(String urlStringWithoutExtension, int status) {
		// Only statuses -3 and -1 record the URL in lastHtml; every other status is ignored.
		switch (status) {
		case -3:
		case -1:
			this.this$0.lastHtml = urlStringWithoutExtension;
		default:
			break;
		}
	}
}
