/*
 * Declares what a playback host must offer: transport commands, position and status queries, the
 * current and next URI with their metadata, credentials, and registration of listeners. Of the
 * five nested listener types, only StateListener declares callbacks; the other four declare no
 * methods.
 */
package com.evvera.upnp.openhome;

import com.evvera.upnp.openhome.service.CredentialsService;

public interface OpenHomeHost {
	public void stop();
	public void play(boolean localOnly);
	public void pause();
	public void setTrack(long idx);
	public void addEventListener(EventListener listener);
	public void setRepeat(boolean enabled);
	public void addStateListener(StateListener listener);
	public void addTransportListener(TransportListener listener);
	/**
	 * The target position is given in milliseconds.
	 */
	public void seek(long millis);
	public void setPlaying(boolean playing);
	public boolean isPlaying();
	public String getMetadata();
	public void addMetadataListener(MetadataListener listener);
	public void addVolumeListener(OpenHomeHost.VolumeListener listener);
	public long getPosition();
	public long getDuration();
	public String getStatus();
	/**
	 * The URI and its metadata are set in one call, so the two stay paired.
	 */
	public void setUriWithMetadata(String playUri, String playMetadata);
	public void setCredentials(CredentialsService credentialsService);

	public interface EventListener {
	}

	/**
	 * Told by the host when playback pauses or resumes, stops or starts, and when it moves on to
	 * the queued next URI by itself.
	 */
	public interface StateListener {
		public void onPausedChanged(boolean paused);
		public void onStoppedChanged(boolean stopped);
		public void onTrackAdvance();
	}

	public interface TransportListener {
	}

	public interface MetadataListener {
	}

	public interface VolumeListener {
	}

	/**
	 * Counterpart of setUriWithMetadata for the queued next track.
	 */
	public void setNextUri(String nextUri, String nextMetadata);
}
