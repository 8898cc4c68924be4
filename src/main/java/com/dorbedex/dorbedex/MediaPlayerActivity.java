/*
 * Plays one video in a VideoView with standard media controls, looping it once playback is
 * prepared. The video address comes from the "VIDEO_URL" intent extra. onCreate reads the extras
 * before building the player, because setupVideoView parses the stored URL.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import io.id123.responderid.R;

import kotlin.jvm.internal.Intrinsics;

import app.common.LocaleHelper;

public final class MediaPlayerActivity extends AppCompatActivity {
    /**
     * Keeps its initial value when the intent carries no extras.
     */
    private String videoUrl = "";

    private final void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            Intrinsics.checkNotNull(bundle);
            String string = bundle.getString("VIDEO_URL");
            // If extras exist but lack VIDEO_URL, checkNotNull throws and the activity fails in
            // onCreate.
            Intrinsics.checkNotNull(string);
            Intrinsics.checkNotNullExpressionValue(string, "bundle!!.getString(Constants.VIDEO_URL)!!");
            this.videoUrl = string;
        }
    }

    private final void setupVideoView() {
        VideoView videoView = (VideoView) findViewById(R.id.video);
        videoView.setVideoURI(Uri.parse(this.videoUrl));
        videoView.setMediaController(new MediaController(this));
        // Playback starts only once the player is prepared. Looping is set on that MediaPlayer, so
        // the video restarts when it reaches the end.
        videoView.setOnPreparedListener(player -> startOnPrepared(videoView, player));
    }

    private static final void startOnPrepared(VideoView videoView, MediaPlayer mp) {
        mp.setLooping(true);
        videoView.start();
    }

    @Override
    protected void attachBaseContext(Context context) {
        Context localizedContext = LocaleHelper.setLocale(context, LocaleHelper.getLocale(context));
        super.attachBaseContext(localizedContext);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled back, so the status is reset even though the
        // activity is finishing.
        PlaybackStatus.Companion.setPlaying(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        readIntentExtras();
        setupVideoView();
    }
}
