package com.tibco.configuration.management.services;

import com.tibco.bw.runtime.customProps.ExternalApplicationProperties;
import com.tibco.security.ObfuscationEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationConjurProps implements ExternalApplicationProperties {
    private static final String APP_CONFIG_PROFILE = "APP_CONFIG_PROFILE";
    private final Logger logger = LoggerFactory.getLogger("configuration.management.logger");
    // set by disableSslVerification, for the Conjur connections alone
    private static SSLSocketFactory trustAllSocketFactory;
    /**
     * Both fields stay null until disableSslVerification succeeds, and trustAll tests only the
     * factory. Because they are static, a later call made with CONJUR_DISABLE_SSL unset still
     * applies them.
     */
    private static HostnameVerifier trustAllHostnameVerifier;

    /**
     * Collect the properties from the Conjur.
     *
     * @param valueMap
     * @param appName
     * @param dict
     * @throws Exception
     */
    private void collectPropertiesfromConfigServer(Map<String, String> valueMap, String appName, Dictionary dict)
            throws Exception {
        String profileName = System.getenv(APP_CONFIG_PROFILE);
        if (profileName != null && appName != null) {
            collectPropertiesFromConjur(valueMap, appName, profileName, dict);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("One of ProfileName [").append(profileName)
                        .append("] or AppName [").append(appName)
                        .append("] is null: skipping Config search").toString());
            }
        }
    }

    @Override
    public Map<String, String> getExternalApplicationProperties(String appName, Dictionary dict) {
        Map<String, String> valueMap = new HashMap<String, String>();
        try {
            // This must run before collection so the fields are set when the first connection is
            // opened. Any other value, including "TRUE", leaves default verification in place.
            if ("true".equals(System.getenv("CONJUR_DISABLE_SSL"))) {
                disableSslVerification();
            }
            collectPropertiesfromConfigServer(valueMap, appName, dict);
        } catch (Exception e) {
            logger.error(new StringBuilder("Error in collecting values of properties from Conjur ").append(e.getMessage()).toString());
        }
        return valueMap;
    }

    @Override
    public Map<String, String> getExternalApplicationProperties(String appName) {
        // Only the dictionary overload does work; callers of this one get null, not an empty map.
        return null;
    }


    /**
     * Method to fetch the password properties from the Conjur server.
     *
     * @param valueMap
     * @param appName
     * @param profileName
     * @param dict
     */
    private void collectPropertiesFromConjur(Map<String, String> valueMap, String appName, String profileName, Dictionary dict) {


        // Enumerate the properties
        for (Enumeration<String> en = dict.keys(); en.hasMoreElements(); ) {

            String key = en.nextElement();

            // Dot-prefixed keys, including the .type.<key> entries read just below, are skipped,
            // and so is service.pid.
            if (!key.startsWith(".") && !"service.pid".equals(key)) {// to skip the config admin properties

                String value = (String) dict.get(key);
                String type = (String) dict.get(new StringBuilder(".type.").append(key).toString());

                // The whole text between the hashes is the Conjur variable id; for example,
                // #prod/db/password# gives prod/db/password. A lone "#" makes the substring throw,
                // and the catch below logs it for this key.
                if (value != null && value.startsWith("#") && value.endsWith("#") && "{http://ns.tibco.com/bw/property}password".equals(type)) {
                    // get the keys passed
                    try {
                        String secretName = value.substring(1, value.length() - 1);


                        // Settings are reread and authentication is repeated for every matching
                        // property, so three password properties cost six HTTP requests.
                        String CONJUR_ACCOUNT = System.getenv("CONJUR_ACCOUNT");
                        String CONJUR_AUTHN_LOGIN = System.getenv("CONJUR_AUTHN_LOGIN");
                        String CONJUR_AUTHN_API_KEY = System.getenv("CONJUR_AUTHN_API_KEY");
                        String CONJUR_APPLIANCE_URL = System.getenv("CONJUR_APPLIANCE_URL");


                        // The login is URL-encoded so it stays one path segment, so host/app
                        // becomes host%2Fapp; the base URL and account are inserted unencoded.
                        String url = new StringBuilder().append(CONJUR_APPLIANCE_URL).append("/authn/").append(CONJUR_ACCOUNT).append("/")
                                .append(URLEncoder.encode(CONJUR_AUTHN_LOGIN, "UTF-8")).append("/authenticate").toString();

                        URL conjurUrlAuth = new URL(url);

                        HttpURLConnection authConn = (HttpURLConnection) conjurUrlAuth.openConnection();
                        trustAll(authConn);
                        authConn.setRequestMethod("POST");

                        authConn.setDoOutput(true);
                        authConn.setDoInput(true);
                        // Fixed-length streaming needs the byte count up front. getBytes() and the
                        // PrintWriter below both use the platform charset, so the declared length
                        // matches what is written. A missing CONJUR_AUTHN_API_KEY throws a
                        // NullPointerException here, which the per-property catch logs.
                        authConn.setFixedLengthStreamingMode(CONJUR_AUTHN_API_KEY.getBytes().length);
                        authConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        PrintWriter out = new PrintWriter(authConn.getOutputStream());
                        out.print(CONJUR_AUTHN_API_KEY);
                        out.close();

                        // Reading the response code completes the POST and sends the body.
                        int authCode = authConn.getResponseCode();

                        String res = "";
                        // Only a 200 yields a token. On 401 or any other code res stays empty, and
                        // the variable request below is still sent with an encoded empty token.
                        if (authCode == 200) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(authConn.getInputStream(), "utf-8"));
                            StringBuilder response = new StringBuilder();
                            String responseLine = null;
                            while ((responseLine = br.readLine()) != null) {
                                // Lines are trimmed and joined without separators, so the token is
                                // rebuilt as one string.
                                response.append(responseLine.trim());
                            }
                            res = response.toString();
                            authConn.disconnect();

                        } else if (authCode == 401) {
                            logger.error(new StringBuilder(" Failed to obtain an access token for Conjur. The request lacks valid authentication credentials for the application ").append(appName).toString());
                        }


                        byte[] authBytes = res.getBytes(StandardCharsets.UTF_8);
                        // The raw token text is base64-encoded before it goes into the
                        // Authorization header built below.
                        String encoded = Base64.getEncoder().encodeToString(authBytes);

                        // The variable id is URL-encoded as a whole, so prod/db/password becomes
                        // prod%2Fdb%2Fpassword.
                        String urlConjur = new StringBuilder().append(CONJUR_APPLIANCE_URL).append("/secrets/").append(CONJUR_ACCOUNT).append("/variable/")
                                .append(URLEncoder.encode(secretName, "UTF-8")).toString();

                        URL conjurUrl = new URL(urlConjur);

                        HttpURLConnection conn = (HttpURLConnection) conjurUrl.openConnection();
                        trustAll(conn);
                        conn.setRequestMethod("GET");

                        String token = new StringBuilder("Token token=\"").append(encoded).append("\"").toString();
                        conn.setRequestProperty("Authorization", token);
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setDoInput(true);

                        // Any code other than 200 leaves password empty. 401, 403, 404 and 422 are
                        // logged with a reason, and other codes are not logged.
                        int responseCode = conn.getResponseCode();
                        String password = "";
                        if (responseCode == 200) {
                            StringBuilder result = new StringBuilder();
                            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            while ((line = rd.readLine()) != null) {
                                // Body lines are joined without trimming or separators.
                                result.append(line);
                            }
                            rd.close();
                            password = result.toString();

                        } else if (responseCode == 401) {
                            logger.error(new StringBuilder("Failed to retrieve the password from Conjur for the application ").append(appName).append(" The request lacks valid authentication credentials.").toString());
                        } else if (responseCode == 403) {
                            logger.error(new StringBuilder("Failed to retrieve the password from Conjur for the application ").append(appName).append(" The authenticated user lacks the necessary privilege").toString());
                        } else if (responseCode == 404) {
                            logger.error(new StringBuilder("Failed to retrieve the password from Conjur for the application ").append(appName).append(" The variable does not exist, or it does not have any secret values for the application ").toString());
                        } else if (responseCode == 422) {
                            logger.error(new StringBuilder("Failed to retrieve the password from Conjur for the application ").append(appName).append(" A request parameter was missing or invalid").toString());
                        }

                        // An empty password is never stored, whether it came from an error code or
                        // an empty variable, so the property stays unresolved rather than mapping
                        // to an empty value.
                        if (!password.equals("")) {
                            String encyptStr = ObfuscationEngine.encrypt(password.toCharArray());
                            // The encrypted value is keyed by the variable id, the text between
                            // the hashes, not by the property name.
                            valueMap.put(secretName, encyptStr);
                        }


                    } catch (Exception e) {
                        // Exceptions are caught per property, so one failing variable does not
                        // stop the rest of the enumeration.
                        logger.error(new StringBuilder("Failed to load secrets from Conjur [").append(appName)
                                .append("] due to the exception: ").toString(), e);
                    }
                }
            }
        }
    }


    protected static void disableSslVerification() {
        try {
            // The check methods do nothing, so any server certificate chain is accepted;
            // getAcceptedIssuers returns null.
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        }
                    }
            };

            // The context gets no key managers, this trust manager and a new SecureRandom, and
            // only its socket factory is kept.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            trustAllSocketFactory = sc.getSocketFactory();

            // Create all-trusting host name verifier, for the Conjur connections, not for the whole JVM
            trustAllHostnameVerifier = new HostnameVerifier() {
                // The verifier accepts every host name.
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
        } catch (Exception e) {

        }


    }

    /**
     * This changes only the connection passed in, and only when it is HTTPS and the factory was
     * set. Plain http connections, and connections opened while the fields are still null, keep
     * their defaults, and no JVM-wide default is touched.
     */
    private static void trustAll(HttpURLConnection connection) {
        if (trustAllSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(trustAllSocketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier(trustAllHostnameVerifier);
        }
    }

}
