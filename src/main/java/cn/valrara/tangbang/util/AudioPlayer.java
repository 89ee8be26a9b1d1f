/*
 * Plays audio from a URI string through one MediaPlayer that reports to this object's callbacks.
 * play resets the player, sets the source and prepares asynchronously, and onPrepared then starts
 * playback. onCompletion notifies the PlaybackListener if one is set. stop releases the player and
 * clears the field, so the next play builds a fresh one.
 */
package cn.valrara.tangbang.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private MediaPlayer player;

	private Context context;
	private PlaybackListener listener;

	public AudioPlayer(Context context) {
		this.context = context;

		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnBufferingUpdateListener(this);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
		} catch (final Exception e) {
			Log.e("tag", "error", e);
		}
	}

	/**
	 * 音频播放
	 * 
	 * @param urlPath
	 */
	public void play(String urlPath) {
		try {
			Uri uri = Uri.parse(urlPath);

			// The player is null after stop, so it is rebuilt with the same stream type and
			// callbacks as in the constructor.
			if (player == null) {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnBufferingUpdateListener(this);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
			}
			// Resetting to idle lets setDataSource run even when an earlier source was set.
			player.reset();
			player.setDataSource(this.context, uri);
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	 * Stop playing sound
	 */
	public void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			listener.onPlaybackComplete();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// Runs once prepareAsync finishes, so play returns before any sound starts.
		mediaplayer.start();
	}

	public interface PlaybackListener {
		public void onPlaybackComplete();
	}

}
