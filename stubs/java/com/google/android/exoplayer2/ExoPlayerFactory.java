// Stands in for ExoPlayer's older ExoPlayerFactory (com.google.android.exoplayer2), gone from 2.14.2:
// builds the player with 2.14.2's SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    // The context is marked nullable only because callers pass a Fragment's getContext().
    public static SimpleExoPlayer newSimpleInstance(@Nullable Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
