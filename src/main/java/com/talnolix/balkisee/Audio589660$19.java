package com.talnolix.balkisee;

import android.widget.Toast;

final class Audio589660$19 implements Runnable
{

    final Audio589660 owner;

    Audio589660$19(Audio589660 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
