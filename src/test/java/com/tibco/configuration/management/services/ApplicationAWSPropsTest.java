package com.tibco.configuration.management.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Parameter Store and Secrets Manager, through the unchanged AWS SDK pointed at the stand-ins. */
class ApplicationAWSPropsTest extends ExampleRunTest {

	private static final String[] KEYS = {"AWS_ACCESS_KEY", "AKIASTANDINSAMPLE001", "AWS_SECRET_KEY", "sample-secret",
			"AWS_REGION", "us-east-1", "APP_CONFIG_PROFILE", "dev"};
	private static final String DB = obfuscated("myapp/dev/db::password", "aws-db-secret");
	private static final String API = obfuscated("myapp/dev/api::token", "aws-api-token");

	private static List<String> secrets(Properties dictionary, String... env) throws Exception {
		return run(ApplicationAWSSecretManagerProps.class, dictionary, env);
	}

	private static String[] keysAnd(String... env) {
		String[] all = new String[KEYS.length + env.length];
		System.arraycopy(KEYS, 0, all, 0, KEYS.length);
		System.arraycopy(env, 0, all, KEYS.length, env.length);
		return all;
	}

	@Test
	void parameterStoreReadsEveryParameterUnderTheProfilePathOverTwoPagesWithoutThePath() throws Exception {
		assertEquals(List.of("db/url=jdbc:postgresql://db.dev.example:5432/orders", "db/user=orders_dev", "timeout=30"),
				run(ApplicationAWSParamStoreProps.class, new Properties(), KEYS));
	}

	@Test
	void secretsManagerObfuscatesEachPasswordUnderItsSecretAndKey() throws Exception {
		assertEquals(List.of(API, DB), secrets(sample("secretsmanager.properties"), KEYS));
	}

	@Test
	void noAwsKeysReadNothing() throws Exception {
		assertEquals(List.of(), run(ApplicationAWSParamStoreProps.class, new Properties(), "AWS_REGION", "us-east-1",
				"APP_CONFIG_PROFILE", "dev"));
		assertEquals(List.of(), secrets(sample("secretsmanager.properties"), "AWS_REGION", "us-east-1",
				"APP_CONFIG_PROFILE", "dev"));
	}

	@Test
	void aMissingKeyOrUnknownSecretLeavesOnlyThatEntryOut() throws Exception {
		Properties dictionary = sample("secretsmanager.properties");
		dictionary.put("//myapp.module//noKey", "#myapp/dev/db::pin#");
		dictionary.put(".type.//myapp.module//noKey", PASSWORD_TYPE);
		dictionary.put("//myapp.module//noSecret", "#myapp/dev/none::password#");
		dictionary.put(".type.//myapp.module//noSecret", PASSWORD_TYPE);
		assertEquals(List.of(API, DB), secrets(dictionary, KEYS));
	}

	@Test
	void anAssumedRoleReadsWithItsTemporaryCredentials() throws Exception {
		// the stand-in lets this role read myapp/dev/db alone, where the access key itself reads both secrets
		assertEquals(List.of(DB), secrets(sample("secretsmanager.properties"), keysAnd(
				"AWS_ROLE_ARN", "arn:aws:iam::123456789012:role/myapp-db-reader", "AWS_ROLE_SESSION_NAME", "test")));
		assertEquals(List.of(), secrets(sample("secretsmanager.properties"), keysAnd(
				"AWS_ROLE_ARN", "arn:aws:iam::123456789012:role/unknown", "AWS_ROLE_SESSION_NAME", "test")));
	}
}
