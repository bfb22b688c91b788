package com.tibco.configuration.management.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ApplicationConjurPropsTest extends ExampleRunTest {

	private static final String API = obfuscated("myapp/dev/api-key", "conjur-api-secret");
	private static final String DB = obfuscated("myapp/dev/db-password", "conjur-db-secret");

	private static List<String> conjur(Properties dictionary, String apiKey) throws Exception {
		return run(ApplicationConjurProps.class, dictionary, "CONJUR_ACCOUNT", "myorg", "CONJUR_AUTHN_LOGIN", "host/myapp",
				"CONJUR_AUTHN_API_KEY", apiKey, "CONJUR_APPLIANCE_URL", "http://127.0.0.1:8500", "APP_CONFIG_PROFILE", "dev");
	}

	@Test
	void obfuscatesEachPasswordUnderItsVariableId() throws Exception {
		assertEquals(List.of(API, DB), conjur(sample("conjur.properties"), "sample-conjur-api-key"));
	}

	@Test
	void disabledSslTrustsTheConjurConnectionsAlone() throws Exception {
		assertEquals(List.of(API, DB), runWithoutTrustStore(ApplicationConjurProps.class, sample("conjur.properties"),
				"CONJUR_ACCOUNT", "myorg", "CONJUR_AUTHN_LOGIN", "host/myapp", "CONJUR_AUTHN_API_KEY", "sample-conjur-api-key",
				"CONJUR_APPLIANCE_URL", "https://localhost", "CONJUR_DISABLE_SSL", "true", "APP_CONFIG_PROFILE", "dev"));
		assertKeepsJvmHttpsDefaults(ApplicationConjurProps::disableSslVerification);
	}

	@Test
	void aWrongApiKeyReadsNothing() throws Exception {
		assertEquals(List.of(), conjur(sample("conjur.properties"), "wrong-key"));
	}

	@Test
	void anUnknownVariableLeavesOnlyThatEntryOut() throws Exception {
		Properties dictionary = sample("conjur.properties");
		dictionary.put("//myapp.module//mqPassword", "#myapp/dev/mq-password#");
		dictionary.put(".type.//myapp.module//mqPassword", PASSWORD_TYPE);
		assertEquals(List.of(API, DB), conjur(dictionary, "sample-conjur-api-key"));
	}
}
