/*
 * Builds one SSLContext from configuration properties and caches it, and keeps the enabled cipher
 * suites and protocols read along the way. getSSLContext calls createSSLContext once, which reads
 * every transport.tcp.* key with an optional server-id suffix. It loads the trust store and key
 * store files from paths that may be relative to a configured base directory, then turns them into
 * trust and key managers. It then initialises a context for the first protocol name the runtime
 * supports. getCipherSuites and getProtocols return null until getSSLContext has run, so callers
 * such as SSLSocketFactory must call getSSLContext first.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSL factory that will produce Sockets encrypted with SSL. The
 * java-supported properties, as well as the <code>serverid</code> used to
 * retrieve alternative properties are mentioned in the interface.
 */
public abstract class ASSLSocketFactory extends ASocketFactory implements ISSLSocketFactory {
    /**
     * Cached context, null until the first successful getSSLContext call; a failed build leaves it
     * null, so the next call tries again.
     */
    private SSLContext fContext;
    private String fServerId;
	/**
	 * Set only inside createSSLContext, to the parsed list or the empty array given as default;
	 * null before then. fProtocols follows the same rule.
	 */
	private String[] fCipherSuites;
	private String[] fProtocols;

    /**
     * Property key whose first indexed value is the base directory for relative trust store and
     * key store paths.
     */
    private static final String fSSLStorePath = "introscope.ssl.storepath";

    public ASSLSocketFactory(IModuleFeedbackChannel feedback) {
        super(feedback);
    }

    public ASSLSocketFactory(IndexedProperties properties, IModuleFeedbackChannel feedback) {
        super(properties, feedback);
        // When set and not empty, every transport.tcp.* key below gets "." plus this id appended, so
        // each server can carry its own SSL settings. The parser sets "" for the unsuffixed keys.
        fServerId = properties.getProperty("client.current.serverId");
        // Treating "" like null means both select the unsuffixed keys in createSSLContext.
        if ("".equals(fServerId)) fServerId = null;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISSLSocketFactory#getCipherSuites()
     */
    public String[] getCipherSuites(){
    	// Returns null if getSSLContext has not yet built the context.
    	return fCipherSuites;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISSLSocketFactory#getProtocols()
     */
    public String[] getProtocols() {
        return fProtocols;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.isengard.postofficehub.link.net.ISSLSocketFactory#getSSLContext()
     */
    public SSLContext getSSLContext() throws SSLInitializationException {
        // The context and the suite and protocol arrays are built once and reused by every later
        // call.
        if (fContext == null)
            try {
                fContext = createSSLContext(getProperties(), getFeedbackChannel());
            } catch (Exception e) {
                // Any failure, checked or unchecked, is logged and wrapped, so callers only have
                // to handle SSLInitializationException.
                getFeedbackChannel().debug("Failed to create SSLContext", e);
                throw new SSLInitializationException("Failed to create SSLContext", e);
            }
        return fContext;
    }

    /**
     * A relative path is first tried under the introscope.ssl.storepath directory, and that file
     * is used only if it exists. Otherwise the path is used as given, so it is relative to the
     * working directory. For example, "certs/t.jks" with storepath "/opt/app" gives the
     * ExtendedFile built from "/opt/app" and "certs/t.jks", if that exists.
     */
    private File getTrustStoreFile(String trustStorePath) throws FileNotFoundException {
        ExtendedFile trustStorePathFile = null;      
        File trustStore = null;
        
        if(!ExtendedFile.isAbsolutePath(trustStorePath)){
            String sslStorePath = getProperties().getIndexedProperty(fSSLStorePath, 0);
            if(sslStorePath != null){
                trustStorePathFile = new ExtendedFile(new File(sslStorePath), trustStorePath);
            }
        }
        
        if(trustStorePathFile != null && trustStorePathFile.exists()){
            trustStore = new File(trustStorePathFile.getAbsolutePath());
        }else{
            trustStore = new File(trustStorePath);
        }
        
        // Fails with the resolved absolute path in the message, so a wrong base directory shows up
        // in the error.
        if (!trustStore.exists())
            throw new FileNotFoundException("truststore file does not exist: " + trustStore.getAbsolutePath());
        return trustStore;
    }

    /**
     * Loads the file with the JVM's default keystore type, so the file must be in that format. The
     * stream is closed in finally, and errors from close are ignored so they cannot hide the load
     * result.
     */
    private KeyStore getTrustStore(String trustStorePath, String trustPassword) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        File trustStoreFile = getTrustStoreFile(trustStorePath);

        InputStream is = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = trustPassword.toCharArray();
            is = new BufferedInputStream(new FileInputStream(trustStoreFile));
            trustStore.load(is, password);
            return trustStore;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Create the Truststore.
     * @param trustStore
     * @return the TrustManagers from the supplied TrustStore
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    protected TrustManager[] createTrustManagers(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Every trusted certificate entry in the loaded store becomes an accepted trust anchor.
        trustFactory.init(trustStore);
        return trustFactory.getTrustManagers();
    }

    /**
     * @return the default set of TrustManagers
     */
    protected TrustManager[] createDefaultTrustManagers(){
        try {
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store. If the factory
            // fails, null is returned, and SSLContext.init then falls back to its own defaults.
            trustFactory.init((KeyStore) null);
            return trustFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (KeyStoreException e) {
            return null;
        }
    
    }
    
    /**
     * Same lookup as getTrustStoreFile, with only the error text differing.
     */
    private File getKeyStoreFile(String keyStorePath) throws FileNotFoundException {
        ExtendedFile keyStorePathFile = null;      
        File keyStore = null;
        
        if(!ExtendedFile.isAbsolutePath(keyStorePath)){
            String sslStorePath = getProperties().getIndexedProperty(fSSLStorePath, 0);
            if(sslStorePath != null){
                keyStorePathFile = new ExtendedFile(new File(sslStorePath), keyStorePath);
            }
        }
        
        if(keyStorePathFile != null && keyStorePathFile.exists()){
            keyStore = new File(keyStorePathFile.getAbsolutePath());
        }else{
            keyStore = new File(keyStorePath);
        }
        
        if (!keyStore.exists())
            throw new FileNotFoundException("keystore file does not exist: " + keyStore.getAbsolutePath());
        return keyStore;
    }
    
    /**
     * Same loading steps as getTrustStore.
     */
    private KeyStore getKeyStore(String keyStorePath, String keyPassword) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        File keyStoreFile = getKeyStoreFile(keyStorePath);

        InputStream is = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = keyPassword.toCharArray();
            is = new BufferedInputStream(new FileInputStream(keyStoreFile));
            keyStore.load(is, password);
            return keyStore;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignore) {
            }
        }
    }
    
    /**
     * @param keyStore
     * @param keyPassword
     * @return the KeyManager created from the keyStore.
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     */
    protected KeyManager[] createKeyManagers(KeyStore keyStore, String keyPassword) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException{
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password is also used to recover the private keys, so each key entry must
        // share it.
        keyFactory.init(keyStore, keyPassword.toCharArray());
        return keyFactory.getKeyManagers();
    }

    protected SSLContext createSSLContext(IndexedProperties properties, IModuleFeedbackChannel feedback)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException,
            IOException, UnrecoverableKeyException {
    	
    	// what cipher suites are enabled?
    	String key = null;
        // Each key gets ".<serverId>" appended when a server id is set; for example, id "east"
        // reads transport.tcp.ciphersuites.east.
        if (fServerId == null)
        	key = "transport.tcp.ciphersuites";
        else
        	key = "transport.tcp.ciphersuites." + fServerId;
          fCipherSuites = properties.safeGetSeparatedProperty(key, ", ", new String[0]);
    	
    	// what protocols are enabled?
        if (fServerId == null)
        	key = "transport.tcp.protocols";
        else
        	key = "transport.tcp.protocols." + fServerId;
          fProtocols = properties.safeGetSeparatedProperty(key, ", ", new String[0]);
    	
    	// truststore - may be null
        if (fServerId == null)
        	key = "transport.tcp.truststore";
        else
        	key = "transport.tcp.truststore." + fServerId;
		String trustStorePath = properties.getProperty(key);
		
		if (fServerId == null)
			key = "transport.tcp.trustpassword";
        else
        	key = "transport.tcp.trustpassword." + fServerId;
		String trustPassword = properties.getPasswordProperty(key);
        // A non-empty trust store path without a password fails fast, before any file is opened.
        if (!StringUtils.isEmpty(trustStorePath) && StringUtils.isEmpty(trustPassword))
            throw new IllegalArgumentException("trust store password property is missing " + key);
        
        TrustManager[] trustManagers = null;
        // Both values must be non-null to load a store; otherwise the default trust managers are
        // used and a verbose message is logged.
        if ((trustStorePath != null) && (trustPassword != null)) {
            KeyStore trustStore = getTrustStore(trustStorePath, trustPassword);
            trustManagers = createTrustManagers(trustStore);
        }else{
            trustManagers = createDefaultTrustManagers();
            feedback.verbose("No trust store configured.  Using default trust manager");
        }

        //keystore - may be null
        if (fServerId == null)
        	key = "transport.tcp.keystore";
        else
        	key = "transport.tcp.keystore." + fServerId;
        String keyStorePath = properties.getProperty(key);
        if (fServerId == null)
            key = "transport.tcp.keypassword";
        else
        	key = "transport.tcp.keypassword." + fServerId;
        String keyPassword = properties.getPasswordProperty(key);
        // Same fail-fast rule as for the trust store, here for the key store.
        if (!StringUtils.isEmpty(keyStorePath) && StringUtils.isEmpty(keyPassword))
            throw new IllegalArgumentException("key store password property is missing " + key);

        KeyManager[] keyManagers = null;
        // Without a key store, keyManagers stays null and is passed on as null to SSLContext.init.
        if ((keyStorePath != null) && (keyPassword != null)) {
            KeyStore keyStore = getKeyStore(keyStorePath, keyPassword);
            keyManagers = createKeyManagers(keyStore, keyPassword);
        }
		// Only this overload is reached from getSSLContext; it supplies the managers to the
		// protocol-selecting overload below.
		return createSSLContext(keyManagers, trustManagers);
	}
    
    protected SSLContext createSSLContext(KeyManager[] keyManagers, TrustManager[] trustManagers) throws NoSuchAlgorithmException,
            KeyManagementException {
    	String protocol = null;
    	
    	// pick the first protocol from the list that is available
    	for (int i=0; i < KIsengardConstants.kSSLProtocols.length; i++) {
    		protocol = KIsengardConstants.kSSLProtocols[i];
    		try {
    			SSLContext.getInstance(protocol);
    		} catch (NoSuchAlgorithmException e) {
    			continue;
    		}
    		break;
    	}
        SSLContext context = SSLContext.getInstance(protocol);
        // A null SecureRandom lets the context use its default source of randomness.
        context.init(keyManagers, trustManagers, null);

        return context;
    }
}
