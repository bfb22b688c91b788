package com.tibco.configuration.management.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StoreServers;

class ApplicationCyberarkPropsTest extends ExampleRunTest {

	private static final String QUERY = "https://localhost/AIMWebService/api/Accounts?AppID=myapp&Safe=DevSafe&Object=";
	private static final String DB = obfuscated(QUERY + "db", "cyberark-db-secret");
	private static final String LDAP = obfuscated(QUERY + "ldap", "cyberark-ldap-secret");

	private static List<String> cyberark(Properties dictionary, String... env) throws Exception {
		return run(ApplicationCyberarkProps.class, dictionary, env);
	}

	@Test
	void obfuscatesEachPasswordUnderItsQuery() throws Exception {
		assertEquals(List.of(DB, LDAP), cyberark(sample("cyberark.properties"), "CYBERARK", "true", "APP_CONFIG_PROFILE", "dev"));
	}

	@Test
	void withoutAKeystoreChecksAreOffForTheCyberarkConnectionsAlone() throws Exception {
		assertEquals(List.of(DB, LDAP), runWithoutTrustStore(ApplicationCyberarkProps.class, sample("cyberark.properties"),
				"CYBERARK", "true", "APP_CONFIG_PROFILE", "dev"));
		assertKeepsJvmHttpsDefaults(() -> new ApplicationCyberarkProps().getExternalApplicationProperties("myapp", new Hashtable<>()));
	}

	@Test
	void readsNothingUnlessCyberarkIsTrue() throws Exception {
		assertEquals(List.of(), cyberark(sample("cyberark.properties"), "CYBERARK", "false", "APP_CONFIG_PROFILE", "dev"));
	}

	@Test
	void theModuleProfilePropertyVariableReplacesTheQuery() throws Exception {
		String query = QUERY + "db&Reason=rotation";
		assertEquals(List.of(obfuscated(query, "cyberark-db-secret"), LDAP), cyberark(sample("cyberark.properties"),
				"CYBERARK", "true", "APP_CONFIG_PROFILE", "dev", "myapp_module_dev_dbPassword", query));
	}

	@Test
	void anUnknownAccountLeavesOnlyThatEntryOut() throws Exception {
		Properties dictionary = sample("cyberark.properties");
		dictionary.put("//myapp.module//mqPassword", "#" + QUERY + "mq#");
		dictionary.put(".type.//myapp.module//mqPassword", PASSWORD_TYPE);
		assertEquals(List.of(DB, LDAP), cyberark(dictionary, "CYBERARK", "true", "APP_CONFIG_PROFILE", "dev"));
	}

	@Test
	void readsThroughTheGivenKeystore() throws Exception {
		assertEquals(List.of(DB, LDAP), cyberark(sample("cyberark.properties"), "CYBERARK", "true", "APP_CONFIG_PROFILE", "dev",
				"CYBERARK_KEYSTORE_PATH", StoreServers.KEYSTORE, "CYBERARK_KEYSTORE_PASSWORD", StoreServers.KEYSTORE_PASSWORD));
	}
}
