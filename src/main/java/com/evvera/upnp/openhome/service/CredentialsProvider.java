package com.evvera.upnp.openhome.service;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import com.evvera.upnp.renderer.NameValue;
import com.evvera.upnp.renderer.RendererBase;
import com.evvera.upnp.openhome.OpenHomeTypes;

import org.a.a.b.c;
import org.f.a.a.a_2;
import org.fourthline.cling.c.a.b_2;
import org.fourthline.cling.c.h.p;

/**
 * Base class for one streaming account. Cached state changes are published to Observers, and
 * CredentialsService turns them into sequence-number bumps.
 */
public abstract class CredentialsProvider extends Observable {
    private static final Logger log = Logger.getLogger(CredentialsProvider.class.getName());

    protected final String id;
    protected final String uriScheme;

    private String username = "";
    private byte[] password = null;
    private String clearPassword = "";
    private String status = "";
    protected String data = "";
    private String token;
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
        return true;
    }

    public String getData() {
        return data;
    }

    // decrypts the password with the PEM-encoded RSA private key (OAEP padding), then logs in
    public void set(String username, byte[] password, String privKeyPEM) {
        // Any earlier token is dropped first, so the login() at the end of this method always
        // calls loginImpl instead of returning a session from the previous account.
        token = null;
        // Stays null if decryption fails. In that case status holds the error, and a later login()
        // passes null to loginImpl as the password.
        clearPassword = null;
        this.username = username;
        this.password = password;

        org.f.b.b_2 pemParser = null;

        try {
            pemParser = new org.f.b.b_2(new StringReader(privKeyPEM));

            a_2 keyPairInfo = a_2.a(pemParser.a().a());
            BigInteger modulus = keyPairInfo.a();
            BigInteger exponent = keyPairInfo.d();
            RSAPrivateKeySpec priv = new RSAPrivateKeySpec(modulus, exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(priv);

            Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Decodes the plaintext bytes with the platform default charset, so non-ASCII
            // passwords only round-trip if both ends use the same encoding.
            clearPassword = new String(cipher.doFinal(password));

            login();
        } catch (Exception e) {
            status = org.d.b.a_2.e(e);
        } finally {
            c.a(pemParser);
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
    }

    public String reLogin(String token) throws b_2 {
        // The token argument is ignored. Only the cached token is dropped to force a fresh
        // loginImpl call.
        this.token = null;
        login();
        return this.token;
    }

    public String login() throws b_2 {
        // A cached token short-circuits the call, so repeated login() calls reach the service only
        // once per set() or reLogin().
        if (token != null) {
            return token;
        }

        try {
            token = loginImpl(username, clearPassword);
            status = "";
        } catch (Exception e) {
            // On failure, data is wiped and error 801 is raised with the same text stored in
            // status.
            data = "";
            status = org.d.b.a_2.e(e);
            throwActionException(801, status);
        }

        return token;
    }

    protected abstract String loginImpl(String username, String clearPassword) throws Exception;

    public abstract NameValue rewriteUrlMetadata(RendererBase renderer, OpenHomeTypes.CredentialsBase transcodeUrlFactory, URI uri, String meta) throws b_2;


    protected void throwActionException(String msg) throws b_2 {
        throwActionException(p.ACTION_FAILED.a(), msg);
    }

    protected void throwActionException(int code, String msg) throws b_2 {
        log.warning(String.format("%s: %s", uriScheme, msg));
        throw new b_2(code, msg);
    }

    protected void throwActionException(Throwable e) throws b_2 {
        throwActionException(org.d.b.a_2.e(e));
    }

    public void setAudioQuality(String quality) {
        this.audioQuality = quality;
        log.info(String.format("%s: audio quality: %s", uriScheme, quality));
    }
}
