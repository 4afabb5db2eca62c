/*
 * Holds one streaming account's credentials and login token for the UPnP credentials service.
 * set() stores the username and the RSA-encrypted password, decrypts the password with a PEM
 * private key and logs in, while login() caches whatever token the subclass's loginImpl returns.
 * set(), clear() and a real change of enabled each end in notifyObservers(), which lets the
 * observing service count changes. Subclasses supply loginImpl and rewriteUrlMetadata, and can use
 * getTrackId and rewriteMetadata to turn a track URI into stream URL and metadata. Failures are
 * kept in the status string and raised as ActionException.
 */
package com.evvera.upnp.openhome.service;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import com.evvera.upnp.renderer.NameValue;
import com.evvera.upnp.renderer.RendererBase;
import com.evvera.upnp.openhome.OpenHomeTypes;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.ProtocolInfo;
import com.evvera.upnp.utils.didl.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;

/**
 * Observable so a single observer, the credentials service, can react to every state change;
 * subclasses pass a fixed id and URI scheme plus a changeable audio quality.
 */
public abstract class CredentialsProvider extends Observable {
    private static final Logger log = Logger.getLogger(CredentialsProvider.class.getName());

    protected final String id;
    protected final String uriScheme;

    private String username = "";
    /**
     * The password bytes as received, still encrypted; getPassword returns these, while the
     * decrypted form stays in clearPassword, which has no getter.
     */
    private byte[] password = null;
    private String clearPassword = "";
    private String status = "";
    protected String data = "";
    /**
     * Cached login token; null means the next login() calls loginImpl again.
     */
    private String token;
    private boolean enabled = true;
    protected String audioQuality;

    protected CredentialsProvider(String id, String uriScheme, String audioQuality) {
        this.id = id;
        this.uriScheme = uriScheme;
        this.audioQuality = audioQuality;
    }

    public String getId() {
        return id;
    }

    public String getUriScheme() {
        return uriScheme;
    }

    @Override
    public void notifyObservers() {
        // Observable.notifyObservers does nothing unless the changed flag is set, so setting it
        // here makes every call reach the observers.
        setChanged();
        super.notifyObservers();
    }

    public String getUserName() {
        return username;
    }

    public byte[] getPassword() {
        return password;
    }

    public String getStatus() {
        return status;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getData() {
        return data;
    }

    // decrypts the password with the PEM-encoded RSA private key (OAEP padding), then logs in
    public void set(String username, byte[] password, String privKeyPEM) {
        // Dropping the old token forces login() below to call loginImpl with the new account; if
        // decryption fails, clearPassword stays null and no token remains.
        token = null;
        clearPassword = null;
        this.username = username;
        this.password = password;

        PEMParser pemParser = null;

        try {
            pemParser = new PEMParser(new StringReader(privKeyPEM));

            // Reads the first PEM object and parses its body as a PKCS#1 RSA private key; only the
            // modulus and private exponent are carried into the key spec.
            RSAPrivateKey rsaKey = RSAPrivateKey.getInstance(pemParser.readPemObject().getContent());
            BigInteger modulus = rsaKey.getModulus();
            BigInteger exponent = rsaKey.getPrivateExponent();
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

            // the padding below is provided by BouncyCastle, not by a plain JVM
            Security.addProvider(new BouncyCastleProvider());
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            clearPassword = new String(cipher.doFinal(password));

            // A login failure throws ActionException, which the catch below turns into the status
            // message.
            login();
        } catch (Exception e) {
            status = ExceptionUtils.getMessage(e);
        } finally {
            IOUtils.closeQuietly(pemParser);
            // Runs in finally so observers hear of the new username and password whether
            // decryption and login succeeded or not.
            notifyObservers();
        }
    }

    public void clear() {
        username = "";
        password = null;
        clearPassword = "";
        status = "";
        data = "";
        token = null;
        notifyObservers();
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyObservers();
        }
    }

    /**
     * Clears the cached token so login() calls loginImpl again and returns the fresh token; a
     * failed login throws instead of returning.
     */
    public String reLogin(String token) throws ActionException {
        this.token = null;
        login();
        return this.token;
    }

    /**
     * Returns the cached token if there is one; otherwise logs in with the decrypted password,
     * clearing status on success, or emptying data, keeping the message in status and throwing
     * code 801 on failure. No observers are notified here.
     */
    public String login() throws ActionException {
        if (token != null) {
            return token;
        }

        try {
            token = loginImpl(username, clearPassword);
            status = "";
        } catch (Exception e) {
            data = "";
            status = ExceptionUtils.getMessage(e);
            throwActionException(801, status);
        }

        return token;
    }

    protected abstract String loginImpl(String username, String clearPassword) throws Exception;

    public abstract NameValue rewriteUrlMetadata(RendererBase renderer, OpenHomeTypes.CredentialsBase transcodeUrlFactory, URI uri, String meta) throws ActionException;


    protected void throwActionException(String msg) throws ActionException {
        throwActionException(ErrorCode.ACTION_FAILED.getCode(), msg);
    }

    protected void throwActionException(int code, String msg) throws ActionException {
        // Every thrown ActionException is logged first, prefixed with the URI scheme.
        log.warning(String.format("%s: %s", uriScheme, msg));
        throw new ActionException(code, msg);
    }

    protected void throwActionException(Throwable e) throws ActionException {
        throwActionException(ExceptionUtils.getMessage(e));
    }

    /**
     * The app credential the caller's handler holds under the key; null without a handler.
     */
    protected static String lookup(OpenHomeTypes.CredentialsHandler credentialsHandler, String key) {
        return credentialsHandler == null ? null : (String) credentialsHandler.lookup(key);
    }

    /**
     * The trackId parameter of a scheme://track?version=V&trackId=N URI.
     */
    protected static String getTrackId(URI uri) throws ActionException {
        for (NameValuePair parameter : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8)) {
            if (parameter.getName().equals("trackId"))
                return parameter.getValue();
        }
        throw new ActionException(ErrorCode.ACTION_FAILED, "no trackId in " + uri);
    }

    /**
     * Points the resource of uri in the metadata at the stream URL with its mime type; the
     * transcode factory, when given, may replace both URL and metadata.
     */
    protected NameValue rewriteMetadata(OpenHomeTypes.CredentialsBase transcodeUrlFactory, URI uri, String meta, String streamUrl, String mimeType) throws Exception {
        // Fails when the metadata does not parse as DIDL or holds no resource whose URI equals uri
        // as a string.
        DIDLItem item = DIDLItem.fromDIDL(meta);
        Resource resource = item == null ? null : item.findResource(uri.toString());
        if (resource == null)
            throw new Exception("no resource for " + uri + " in metadata");
        resource.setURI(streamUrl);
        ProtocolInfo protocolInfo = new ProtocolInfo(resource.getProtocolInfo());
        // A null mimeType keeps the existing protocol info unchanged; for example "audio/flac"
        // replaces only its mime field.
        if (mimeType != null)
            protocolInfo.setMimeType(mimeType);
        resource.setProtocolInfo(protocolInfo.toString());
        String streamMeta = item.toDIDL(null);

        // A null pair from the factory means no transcoding applies, so the plain stream URL and
        // rewritten metadata are returned instead.
        NameValue transcoded = transcodeUrlFactory == null ? null : transcodeUrlFactory.createPair(streamUrl, streamMeta);
        return transcoded != null ? transcoded : new NameValue(streamUrl, streamMeta);
    }

    public void setAudioQuality(String quality) {
        // Unlike the other setters, this sends no observer notification, so the sequence number
        // stays the same.
        this.audioQuality = quality;
        log.info(String.format("%s: audio quality: %s", uriScheme, quality));
    }
}
