/*
 * Resolves an application's password-typed properties through HTTP queries to a password vault and
 * returns them keyed by query string. The two-argument getExternalApplicationProperties first sets
 * up TLS: either a client keystore installed as the JVM-wide default HTTPS socket factory, or,
 * when neither keystore variable is set, a trust-all factory and hostname verifier held in static
 * fields. It then checks APP_CONFIG_PROFILE and the CYBERARK flag, and
 * collectPasswordsfromCyberArk walks the dictionary, fetching each password separately so that one
 * failure is logged without stopping the rest. The one-argument overload returns null.
 */
package com.tibco.configuration.management.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.bw.runtime.customProps.ExternalApplicationProperties;
import com.tibco.security.ObfuscationEngine;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationCyberarkProps implements ExternalApplicationProperties {

	private static final String APP_CONFIG_PROFILE = "APP_CONFIG_PROFILE";

	private final Logger logger = LoggerFactory.getLogger("configuration.management.logger");

	// set by disableSslVerification, for the CyberArk connections alone
	private static SSLSocketFactory trustAllSocketFactory;
	private static HostnameVerifier trustAllHostnameVerifier;

	private void collectPropertiesfromConfigServer(Map<String, String> valueMap, String appName, Dictionary dict)
			throws Exception {

		String profileName = System.getenv(APP_CONFIG_PROFILE);

		if (profileName == null || appName == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("One of ProfileName [").append(profileName).append("] or AppName [")
						.append(appName).append("] is null: skipping Config search").toString());
			}
			return;
		}

		// Collect Application Specific config property map
		if ((System.getenv("CYBERARK") != null) && (System.getenv("CYBERARK").equals("true"))) {
			collectPasswordsfromCyberArk(valueMap, appName, profileName, dict);
		}
	}

	/**
	 * Never returns null. If only one keystore variable is set, loading fails on the missing
	 * value, the exception is logged, and an empty map is returned.
	 */
	public Map<String, String> getExternalApplicationProperties(String appName, Dictionary dict) {
		Map<String,String> valueMap = new HashMap<>();
		try {
	        if (System.getenv("CYBERARK_KEYSTORE_PATH") == null && System.getenv("CYBERARK_KEYSTORE_PASSWORD") == null) {
	        	disableSslVerification();
	        	logger.warn(new StringBuilder("SSL verification disabled for the CYBERARK for the application [").append(appName).append("] ").toString());
	        } else {
				KeyStore clientStore = KeyStore.getInstance("JKS");
				clientStore.load(new FileInputStream(System.getenv("CYBERARK_KEYSTORE_PATH")), System.getenv("CYBERARK_KEYSTORE_PASSWORD").toCharArray());

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(clientStore, System.getenv("CYBERARK_KEYSTORE_PASSWORD").toCharArray());
				KeyManager[] kms = kmf.getKeyManagers();

				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null trust managers mean the JVM default trust store checks the server, while
				// the keystore supplies the client certificate.
				sslContext.init(kms, null, new SecureRandom());
				// This becomes the default for every HttpsURLConnection opened afterwards in the
				// JVM, not only the vault calls.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		    }
			collectPropertiesfromConfigServer(valueMap, appName, dict);
		} catch (Exception e) {
			logger.error(new StringBuilder("Application Props not updated due to the exception ")
						.append(e)
						.toString());
		}
		return valueMap;
	}


	@SuppressWarnings("unchecked")
	private void collectPasswordsfromCyberArk(Map<String, String> valueMap, String appName, String profileName,
			Dictionary dict) {
		String moduleName;
		String propertyName;
		String query;
		Enumeration<String> en = dict.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			// Keys starting with "." hold metadata, such as the ".type.<key>" entry read below,
			// and service.pid is skipped too.
			if (!key.startsWith(".") && !"service.pid".equals(key)) {
				String value = (String) dict.get(key);
				String type = (String) dict.get(new StringBuilder(".type.").append(key).toString());
				if (value != null && value.startsWith("#") && value.endsWith("#") && "{http://ns.tibco.com/bw/property}password".equals(type)) {
					try {
						// Key "//com.acme.app//db/pwd" splits into "", "com.acme.app", "db/pwd";
						// with profile "dev", keyEnv becomes "com_acme_app_devdb_pwd", and for
						// property "pwd" it is "com_acme_app_dev_pwd". A key lacking two "//"
						// parts throws an index error that the last catch logs.
						moduleName = key.split("//")[1].replaceAll("\\.", "_");
						propertyName = key.split("//")[2];
						String keyEnv = "";
						if (propertyName.contains("/")) {
							keyEnv = new StringBuilder(moduleName).append("_").append(profileName)
									.append(propertyName.replaceAll("/", "_")).toString();
						} else {
							keyEnv = new StringBuilder(moduleName).append("_").append(profileName).append("_")
									.append(propertyName).toString();
						}
						query = "";
						// An environment variable named keyEnv overrides the query written between
						// the "#" marks.
						if (System.getenv(keyEnv) != null) {
							query = System.getenv(keyEnv);
						} else {
							query = value.substring(1, value.length() - 1);
						}

						// The query may be percent-encoded; the map key stays the undecoded text.
						String decodedQuery = URLDecoder.decode(query, StandardCharsets.UTF_8.toString());
						ObjectMapper mapper = new ObjectMapper();
						URL url = new URL(decodedQuery);

						URLConnection connection = url.openConnection();
						trustAll(connection);
						JsonNode response = mapper.readTree(connection.getInputStream());
						// A reply without a text Content field throws, and the last catch logs it.
						JsonNode password = response.get("Content");
						String encyptStr = ObfuscationEngine.encrypt(password.textValue().toCharArray());
						// Stores the result of the encrypt call under the raw query string.
						valueMap.put(query, encyptStr);
					} catch (ConnectException e) {
						logger.error(new StringBuilder("Failed to load the properties. Unable to connect to the CyberArk Password Vault for the Application[")
							.append(appName).append("]").toString(),e);		
					} catch (IOException e) {
						logger.error(new StringBuilder("Failed to load the properties. Please make sure the provided CyberArk Query URL is right for the Application[")
							.append(appName).append("]").toString(),e);		
					} catch (Exception e) {
						logger.error(new StringBuilder("Failed to load the properties for the Application[")
								.append(appName).append("]").toString(),e);
					}
				}
			}
		}
	}
	
    /**
     * Builds a trust manager that accepts any certificate chain and a verifier that accepts any
     * hostname, and stores them in the static fields without installing them as JVM defaults. Any
     * exception is ignored and leaves the fields null, so trustAll then does nothing.
     */
    protected static void disableSslVerification() {
		try {
			TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			    public X509Certificate[] getAcceptedIssuers() {
			        return null;
			    }
			    public void checkClientTrusted(X509Certificate[] certs, String authType) {
			    }
			    public void checkServerTrusted(X509Certificate[] certs, String authType) {
			    }
			}
			};
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			trustAllSocketFactory = sc.getSocketFactory();
			trustAllHostnameVerifier = new HostnameVerifier() {
			    public boolean verify(String hostname, SSLSession session) {
			        return true;
			    }
			};
		} catch (Exception e) {

		}
	}

	/**
	 * Has an effect only after disableSslVerification succeeded, and only on HTTPS connections;
	 * plain HTTP connections are left as they are.
	 */
	private static void trustAll(URLConnection connection) {
		if (trustAllSocketFactory != null && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(trustAllSocketFactory);
			((HttpsURLConnection) connection).setHostnameVerifier(trustAllHostnameVerifier);
		}
	}

	/**
	 * Returns null; properties are resolved only through the overload that takes the property
	 * dictionary.
	 */
	@Override
	public Map<String, String> getExternalApplicationProperties(String appName) {
		return null;
	}

}
