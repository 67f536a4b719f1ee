package com.talnolix.balkisee;

final class Audio589660$16 implements Fetcher.Listener
{
    final Audio589660 owner;

    final AudioItem item;

    Audio589660$16(Audio589660 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        Audio589660.access$3300(owner, item, fetchresult);
    }

    @Override
    public final void onStatus(String s, int i1)
    {
        // Only status codes -3 and -1 update the message; any other code is ignored.
        if (i1 != -3 && i1 != -1)
        {
            return;
        }
        // Overwrites the previous message, so only the latest one is kept.
        owner.lastFetchMessage = s;
    }
}
