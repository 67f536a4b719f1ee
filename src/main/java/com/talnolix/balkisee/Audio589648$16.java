package com.talnolix.balkisee;

final class Audio589648$16 implements Fetcher.Listener {

final Audio589648 audio;
final AudioItem item;

Audio589648$16(Audio589648 audio, AudioItem item) {
 this.audio = audio;
 this.item = item;
}

@Override
public final void onLoaded(FetchResult fetchResult) {
 Audio589648.handleFetchResult(audio, item, fetchResult);
}

@Override
public final void onError(String html, int code) {
 // Only codes -3 and -1 record the returned html; every other error code is ignored.
 if (code != -3 && code != -1) {
   return;
 }
 audio.lastHtml = html;
}

}
