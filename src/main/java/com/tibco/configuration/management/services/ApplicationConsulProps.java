/*
 * Reads an application's properties from a Consul key/value store over HTTP and returns them as a
 * map of names to decoded values. getExternalApplicationProperties starts with an empty map,
 * collectPropertiesfromConfigServer takes the profile from APP_CONFIG_PROFILE, getConsulAgentURI
 * builds the API base from CONSUL_SERVER_URL, and collectPropertiesFromConsul fetches every key
 * under appName/profile into the map. A missing profile, app name or server URL gives an empty
 * map. A failure is logged, and the map is returned holding whatever was added before it.
 */
package com.tibco.configuration.management.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.bw.runtime.customProps.ExternalApplicationProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationConsulProps implements ExternalApplicationProperties {

	private static final String APP_CONFIG_PROFILE = "APP_CONFIG_PROFILE";
	private static final String CONSUL_SERVER_URL = "CONSUL_SERVER_URL";
	private static final String X_CONSUL_TOKEN = "X_CONSUL_TOKEN";

	private final Logger logger = LoggerFactory.getLogger("configuration.management.logger");

	private void collectPropertiesfromConfigServer(Map<String, String> valueMap, String appName) throws Exception {

		String profileName = System.getenv(APP_CONFIG_PROFILE);

		// Only null stops the lookup here; an empty profile string still goes ahead.
		if (profileName == null || appName == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("One of ProfileName [").append(profileName).append("] or AppName [")
						.append(appName).append("] is null: skipping Config search").toString());
			}
			return;
		}

		// Collect Application Specific config property map
		String consulServerUri = getConsulAgentURI();
		// Null comes back when CONSUL_SERVER_URL is unset or malformed, so no request is made; an
		// empty variable comes back as an empty string, which fails when the request URL is built,
		// and the caller logs that.
		if (consulServerUri != null) {
			collectPropertiesFromConsul(valueMap, consulServerUri, appName, profileName);
		}
	}

	/**
	 * Never returns null; any exception is logged with its message, and the map is returned as
	 * filled so far.
	 */
	public Map<String, String> getExternalApplicationProperties(String appName) {
		Map<String,String> valueMap = new HashMap<>();
		try {
			collectPropertiesfromConfigServer(valueMap, appName);
		} catch (Exception e) {
			logger.error(new StringBuilder("Application Prop updated").append(e.getMessage()).toString());
		}
		return valueMap;
	}

	private String getConsulAgentURI() {
		String consulServerUri = System.getenv(CONSUL_SERVER_URL);
		if(consulServerUri!= null && !consulServerUri.isEmpty()) {
			 
			try {
				URL url = new URL(consulServerUri);
				String hostName = url.getHost();
				if (!hostName.contains(".") && isK8s()) {
					String consulServiceName = hostName.replace("-", "_").toUpperCase();
					String consulUri = System.getenv(new StringBuilder(consulServiceName).append("_PORT").toString());
					if (consulUri != null) {
						// replace swaps every "tcp" in the value, not only the scheme.
						consulServerUri = consulUri.replace("tcp", "http");
					}
				}
			} catch (MalformedURLException e) {
				return null;

			}
			if (!consulServerUri.endsWith("/")) {
				consulServerUri = new StringBuilder(consulServerUri).append("/").toString();
			}
			// One piece means no "v" followed by digits appears anywhere, so "v1/" is added; a
			// host such as "dev1" also matches, and then nothing is appended.
			int size = consulServerUri.split("v[0-9]+").length;
			if (size == 1) {
				consulServerUri = new StringBuilder(consulServerUri).append("v1/").toString();
			} 
		}
		return consulServerUri;
		
		 
	}

	private boolean isK8s() {
		if (System.getenv("KUBERNETES_SERVICE_HOST") != null) {
			return true;
		}
		return false;
	}

	private void collectPropertiesFromConsul(Map<String, String> valueMap, String consulServerUri, String appName,
			String profileName) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		URL endpointURL = new URL(new StringBuilder(consulServerUri).append("kv/").append(appName).append("/")
				.append(profileName).append("?recurse").toString());
		String xConsulToken = System.getenv(X_CONSUL_TOKEN);
		
		HttpURLConnection connection = (HttpURLConnection)endpointURL.openConnection();

		// The token header is sent only when X_CONSUL_TOKEN is set and non-empty.
		if (xConsulToken != null && !xConsulToken.isEmpty()) {
			connection.setRequestProperty("X-Consul-Token", xConsulToken);
			logger.debug("Adding X-CONSUL-TOKEN to the consul request for authentication.");
		}
		
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Loading properties from Consul [").append(endpointURL.toString())
					.append("]").toString());
		}
			try {
				// An error HTTP status makes getInputStream throw, which lands in the catch below.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				JsonNode response = mapper.readTree(reader);
				if (response.isArray()) {
					for (int i = 0; i < response.size(); i++) {
						JsonNode propNode = response.get(i);
						String propName = propNode.get("Key").asText();
						// Turns "orders/dev/db.url" into "db.url"; replace removes every
						// occurrence of the prefix, not just the leading one.
						if (!profileName.isEmpty()) {
							propName = propName
									.replace(new StringBuilder(appName).append("/").append(profileName).append("/").toString(), "");
						}

						// The folder entry "orders/dev/" becomes empty and is skipped.
						if (!propName.isEmpty()) {
							String propValue = propNode.get("Value").asText();

							// The decoded bytes become a String in the platform default charset.
							valueMap.put(propName, new String(DatatypeConverter.parseBase64Binary(propValue)));
						}
					}
				}
			} catch (Throwable e) {
				// Every Throwable, including a non-array or malformed reply, is rethrown with the
				// URL and app name for the caller to log.
				throw new Exception(new StringBuilder("Failed to load properties from URL [").append(endpointURL.toString())
						.append("]. Check Key/Value store configuration for Application[").append(appName).append("]")
						.toString(), e);
			}
	}

}
