/*
 * Groups the contracts used around credentials and settings: a handler that clears, stores,
 * fetches and looks up credentials for a provider, a settings holder, a record of a token plus
 * data, and an abstract base that adds credential hooks to RendererFactory.
 */
package com.evvera.upnp.openhome;

import com.evvera.upnp.control.ControlActions.ActionFactory;
import com.evvera.upnp.openhome.service.CredentialsProvider;
import com.evvera.upnp.renderer.RendererBase.RendererFactory;

import java.util.logging.Logger;

public class OpenHomeTypes {
	static final private Logger logger = Logger.getLogger(OpenHomeTypes.class.getName());

	public interface CredentialsHandler {
		/**
		 * Each credentials operation is keyed by the CredentialsProvider passed in.
		 */
		public void clearCredentials(CredentialsProvider credentialsProvider);
		public void storeCredentials(CredentialsProvider credentialsProvider);
		public CredentialsData getCredentials(CredentialsProvider credentialsProvider);
		/**
		 * Takes a free-form query and returns an untyped Object that callers must cast.
		 */
		public Object lookup(String query);
	}
	
	public interface SettingsHolder {
		public String getLabel();

		public void setActive(boolean active);
		public void setEnabled(boolean enabled);
		public void setLimit(long limit);

		public void saveRepeat(boolean repeat);
		public void saveShuffle(boolean shuffle);
		public void saveTrackId(long trackId);
		/**
		 * Where the playlist is saved; null means it is not saved.
		 */
		public String getPlaylistPath();
	}

	public static class CredentialsData {	
		/**
		 * A credential set is carried as a string token plus a byte array; both are null until
		 * assigned.
		 */
		public String token;	
		public byte[] data;
	}
	
	public static abstract class CredentialsBase extends RendererFactory {
		/**
		 * Subclasses build a header string from a realm, a length, a sender and a token, and
		 * supply a realm plus primary and secondary action factories.
		 */
		public abstract String buildHeader(String realm, int length, String sender, String token);
		public abstract boolean isValid(String bema);
		public abstract ActionFactory getPrimary();
		public abstract ActionFactory getSecondary();
		public abstract String getRealm();
	}
}
