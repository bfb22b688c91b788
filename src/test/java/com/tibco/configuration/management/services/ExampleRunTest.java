package com.tibco.configuration.management.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.security.ObfuscationEngine;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.RuntimeExample;
import standin.StoreServers;

/**
 * Base of the provider tests: starts the stand-in servers on the sample data, and runs the example (the runtime's
 * part) in a child JVM with the environment of the case and the README's JVM settings; answers what it prints.
 */
abstract class ExampleRunTest {

	static final String PASSWORD_TYPE = "{http://ns.tibco.com/bw/property}password";

	private static StoreServers servers;

	@BeforeAll
	static void startServers() throws Exception {
		servers = new StoreServers(StoreServers.SAMPLE_DATA);
		servers.start();
	}

	@AfterAll
	static void stopServers() {
		servers.stop();
	}

	static Properties sample(String file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new FileReader("stubs/" + file)) {
			properties.load(reader);
		}
		return properties;
	}

	static String obfuscated(String key, String password) {
		return key + "=" + ObfuscationEngine.encrypt(password.toCharArray());
	}

	/** Runs the action in this JVM and asserts that it leaves the JVM's HTTPS defaults as they were. */
	static void assertKeepsJvmHttpsDefaults(Runnable action) {
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		action.run();
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}

	/** env holds names and values in turn. */
	static List<String> run(Class<?> provider, Properties dictionary, String... env) throws Exception {
		return run(List.of("-Djavax.net.ssl.trustStore=" + StoreServers.KEYSTORE,
				"-Djavax.net.ssl.trustStorePassword=" + StoreServers.KEYSTORE_PASSWORD), provider, dictionary, env);
	}

	/** As run, with the JDK's own trust store, which does not hold the stand-in servers' certificate. */
	static List<String> runWithoutTrustStore(Class<?> provider, Properties dictionary, String... env) throws Exception {
		return run(List.of(), provider, dictionary, env);
	}

	private static List<String> run(List<String> trustStore, Class<?> provider, Properties dictionary, String... env)
			throws Exception {
		File file = File.createTempFile("module", ".properties");
		file.deleteOnExit();
		try (Writer writer = new FileWriter(file)) {
			dictionary.store(writer, null);
		}
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=stubs/hosts"));
		command.addAll(trustStore);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), RuntimeExample.class.getName(),
				provider.getName(), "myapp", file.getPath()));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().clear();
		builder.environment().put("AWS_EC2_METADATA_DISABLED", "true");
		builder.environment().put("AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT", "true");
		for (int i = 0; i < env.length; i += 2) {
			builder.environment().put(env[i], env[i + 1]);
		}
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = builder.start();
		List<String> lines = process.inputReader().lines().toList();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return lines;
	}
}
