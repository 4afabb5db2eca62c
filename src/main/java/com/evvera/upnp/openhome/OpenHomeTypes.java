package com.evvera.upnp.openhome;

import com.evvera.upnp.action.Actions.ActionFactory;
import com.evvera.upnp.openhome.service.CredentialsProvider;
import com.evvera.upnp.renderer.Renderers.RendererFactory;

import java.util.logging.Logger;

public class OpenHomeTypes {
	static final private Logger logger = Logger.getLogger(OpenHomeTypes.class.getName());

	public interface CredentialsHandler {
		public void clearCredentials(CredentialsProvider credentialsProvider);
		public void storeCredentials(CredentialsProvider credentialsProvider);
		public CredentialsData getCredentials(CredentialsProvider credentialsProvider);
		public Object lookup(String query);
	}
	
	public interface SettingsHolder {
		public String getLabel();

		public void setActive(boolean active);
		public void setEnabled(boolean enabled);
		public void setLimit(long limit);
	}

	/**
	 * Token plus raw credential bytes returned by CredentialsHandler.getCredentials.
	 */
	public static class CredentialsData {	
		public String token;	
		public byte[] data;
	}
	
	public static abstract class CredentialsBase extends RendererFactory {
		public abstract String buildHeader(String realm, int length, String sender, String token);
		public abstract boolean isValid(String bema);
		public abstract ActionFactory getPrimary();
		public abstract ActionFactory getSecondary();
		public abstract String getRealm();
	}
}
