/*
 * Serves the OpenHome Credentials service over UPnP: clients read PublicKey, send a username and
 * encrypted password for a provider id with Set, and the matching provider decrypts it with
 * priv_key and logs in. The constructor builds the two listed provider classes reflectively,
 * restores any saved credentials from the handler, and indexes the providers both by id and by URI
 * scheme. This service observes every provider, so each provider notification raises
 * SequenceNumber and fires it as a change, telling clients to read again. The renderer calls
 * rewriteUrlMetadata so that the provider owning a URL's scheme can turn it into a stream URL and
 * metadata.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.HostUtils;
import com.evvera.common.utils.codec.ByteDecoder;
import com.evvera.upnp.renderer.NameValue;
import com.evvera.upnp.renderer.RendererBase;
import com.evvera.upnp.openhome.OpenHomeHost;
import com.evvera.upnp.openhome.OpenHomeTypes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.util.Exceptions;

@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Credentials"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Credentials", version = 1))
public class CredentialsService extends OpenHomeService implements Observer {

	private static Logger log = Logger.getLogger(CredentialsService.class.getName());

	/**
	 * Keyed by provider id for the UPnP actions; the scheme map beside it serves
	 * rewriteUrlMetadata. A second provider with the same key would replace the first.
	 */
	private Map<String, CredentialsProvider> _providers = new HashMap<String, CredentialsProvider>();
	private Map<String, CredentialsProvider> _providersByScheme = new HashMap<String, CredentialsProvider>();
	/**
	 * Space-separated ids of the providers that were created, built once at the end of the
	 * constructor; HashMap key order decides their order.
	 */
	@UpnpStateVariable
	protected String ids;

	/**
	 * Clients encrypt the Password argument of Set with this key; set() then decrypts it with
	 * priv_key.
	 */
	@UpnpStateVariable
	protected String publicKey = 
			"-----BEGIN RSA PUBLIC KEY-----\nMIIBCgKCAQEAzvHsHjGanuEupVJsosRvuZ6376Me4GaLvNcAgiQ18LuamEiZbfPQ\n"
			+ "hVQTY535TWWZctYtmc5+yxzntoIMDkRhaqT+iFendJhVzoZ/wo7CW+voKP4uHC5M\n"
			+ "G+0w3FktI5/C0Guq7keR3zXTvB9hjxTLKD12Yo2FncpV1x6l0fw1jfSLAbBds0s+\n"
			+ "8Hex73q14pguEGqDK/dPruvlhMJwN8xf7LbwHd9aBlZK+VQR3Z7HuvZ4WG8fFmKV\n"
			+ "BIWI7y5/Wi+DnzdsxLAfB8nclOpXxl8XS9dpQzcaJStjaU0AuMHn2c12nAIpLCyo\n"
			+ "tGQIfT8NUS/VPM914ZYUPIAyqmA4bR6jHQIDAQAB\n"
			+ "-----END RSA PUBLIC KEY-----";

	// encoded RSA private key, decoded into PEM form before use
	private final static byte[] priv_key = { 0 /* PRIVATE_KEY_PLACEHOLDER */ };

	/**
	 * Starts at 0 and rises by one for each provider notification.
	 */
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes sequenceNumber;

	/**
	 * Action argument types only; they are not evented.
	 */
	@UpnpStateVariable(sendEvents = false)
	protected boolean A_ARG_TYPE_Bool;
	@UpnpStateVariable(sendEvents = false)
	protected String A_ARG_TYPE_String;
	@UpnpStateVariable(sendEvents = false, datatype = "bin.base64")
	protected byte[] A_ARG_TYPE_Binary;

	final OpenHomeTypes.CredentialsBase _transcodeUrlFactory;
	final OpenHomeTypes.CredentialsHandler _credentialsStore;

	public CredentialsService(ServiceManager<?> serviceManager, OpenHomeHost host, OpenHomeTypes.CredentialsBase transcodeUrlFactory, OpenHomeTypes.CredentialsHandler credentialsStore) {
		super(serviceManager, null);

		sequenceNumber = new UnsignedIntegerFourBytes(0L);
		_transcodeUrlFactory = transcodeUrlFactory;
		_credentialsStore = credentialsStore;

		// Hands this service to the host while both provider maps are still empty.
		host.setCredentials(this);

		Class<?>[] providerClasses = {
				TidalCredentialsProvider.class,
				QobuzCredentialsProvider.class
		};

		for (Class<?> providerClass: providerClasses) {
			try {
				// Each provider class must declare a constructor taking a CredentialsHandler; the
				// handler is passed even when it is null.
				CredentialsProvider provider = (CredentialsProvider) providerClass.getDeclaredConstructor(OpenHomeTypes.CredentialsHandler.class).newInstance(credentialsStore);
				provider.addObserver(this);
				// The observer is added before restoring, so a restore's set() already raises
				// SequenceNumber during construction.
				if (_credentialsStore != null) {
					OpenHomeTypes.CredentialsData credentials = _credentialsStore.getCredentials(provider);
					if (credentials != null)
						provider.set(credentials.token, credentials.data, ByteDecoder.decode(priv_key));
				}

				// Reached only if construction and restore did not throw; set() catches its own
				// errors, so a provider whose login failed is still registered.
				_providers.put(provider.getId(), provider);
				_providersByScheme.put(provider.getUriScheme(), provider);
			} catch (Throwable e) {
				log.warning(String.format("failed to instantiate credential provider '%s': %s", providerClass.getSimpleName(), ExceptionUtils.getStackTrace(Exceptions.unwrap(e))));
			}
		}

		ids = HostUtils.join(_providers.keySet(), " ");
	}

	@UpnpAction
	public void clear(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id) throws ActionException {
		CredentialsProvider provider = getCredentialsProvider(id);
		// Empties the provider's state, which raises SequenceNumber, then removes the stored copy
		// when a handler exists.
		provider.clear();
		if (_credentialsStore != null)
			_credentialsStore.clearCredentials(provider);
	}

	@UpnpAction(name = "Get", out = {
			@UpnpOutputArgument(name = "UserName", stateVariable = "A_ARG_TYPE_String", getterName = "getUserName"),
			@UpnpOutputArgument(name = "Password", stateVariable = "A_ARG_TYPE_Binary", getterName = "getPassword"),
			@UpnpOutputArgument(name = "Enabled", stateVariable = "A_ARG_TYPE_Bool", getterName = "getEnabled"),
			@UpnpOutputArgument(name = "Status", stateVariable = "A_ARG_TYPE_String", getterName = "getStatus"),
			@UpnpOutputArgument(name = "Data", stateVariable = "A_ARG_TYPE_String", getterName = "getData")})
	public CredentialsProvider getAction(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id) throws ActionException {
		// The returned provider is the output: the UPnP layer reads each out argument through the
		// getter named in the annotation.
		return getCredentialsProvider(id);
	}

	/**
	 * Empty body: the output is read from the ids state variable.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Ids", stateVariable = "Ids"))
	public void getIds() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "PublicKey", stateVariable = "PublicKey"))
	public void getPublicKey() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "SequenceNumber", stateVariable = "SequenceNumber"))
	public void getSequenceNumber() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Token", stateVariable = "A_ARG_TYPE_String"))
	public String login(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id) throws ActionException {
		return getCredentialsProvider(id).login();
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "NewToken", stateVariable = "A_ARG_TYPE_String"))
	public String reLogin(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id,
			@UpnpInputArgument(name = "CurrentToken", stateVariable = "A_ARG_TYPE_String") String token) throws ActionException {
		return getCredentialsProvider(id).reLogin(token);
	}

	@UpnpAction
	public void set(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") final String id,
			@UpnpInputArgument(name = "UserName", stateVariable = "A_ARG_TYPE_String") final String userName,
			@UpnpInputArgument(name = "Password", stateVariable = "A_ARG_TYPE_Binary") final byte[] cipherSecret) throws ActionException
	{
		CredentialsProvider provider = getCredentialsProvider(id);
		// The private key is decoded on each call; because set() catches its own failures, the
		// handler stores the credentials whether or not login succeeded.
		provider.set(userName, cipherSecret, ByteDecoder.decode(priv_key));
		if (_credentialsStore != null)
			_credentialsStore.storeCredentials(provider);
	}

	@UpnpAction
	public void setEnabled(@UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") final String id,
			@UpnpInputArgument(name = "Enabled", stateVariable = "A_ARG_TYPE_Bool") final boolean enable) throws ActionException {
		// The provider notifies, and so raises SequenceNumber, only when the value actually
		// changes.
		getCredentialsProvider(id).setEnabled(enable);
	}

	private CredentialsProvider getCredentialsProvider(String id) throws ActionException {
		CredentialsProvider provider = _providers.get(id);
		if (provider == null)
			throw new ActionException(800, "Invalid credentials Id");

		return provider;
	}

	public CredentialsProvider getProviderByScheme(String scheme) {
		// Null when no provider owns the scheme.
		return _providersByScheme.get(scheme);
	}


	private void incrementSequenceNumber() {
		// Called on every observer notification, so each set(), clear(), failed set() or change
		// of Enabled moves SequenceNumber forward by one.
		sequenceNumber.increment(true);
		log.info("SequenceNumber: " + sequenceNumber.getValue());
		// Announces the new SequenceNumber by its state variable name.
		firePropertyChange("SequenceNumber");
	}

	@Override
	public void update(Observable o, Object arg) {
		incrementSequenceNumber();
	}

	public NameValue rewriteUrlMetadata(RendererBase device, String url, String meta) throws ActionException {
		URI uri;

		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			// A URL that cannot be parsed fails the action instead of returning null.
			throw new ActionException(ErrorCode.ACTION_FAILED, "Bad URL");
		}

		CredentialsProvider provider = getProviderByScheme(uri.getScheme());
		if (provider == null)
			return null;

		return provider.rewriteUrlMetadata(device, _transcodeUrlFactory, uri, meta);
	}

	public void setCredentialsAudioQuality(String providerId, String audioQuality) {
		CredentialsProvider provider = _providers.get(providerId);
		// An unknown id is only logged, and the call returns without changing anything.
		if (provider == null) {
			log.warning("unknown credential provider id: " + providerId);
			return;
		}
		provider.setAudioQuality(audioQuality);
	}
}
