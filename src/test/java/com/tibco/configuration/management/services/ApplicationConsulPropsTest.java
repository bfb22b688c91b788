package com.tibco.configuration.management.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ApplicationConsulPropsTest extends ExampleRunTest {

	private static final List<String> DEV = List.of(
			"db.url=jdbc:postgresql://db.dev.example:5432/orders?ssl=true",
			"db.user=orders_dev",
			"feature/search=enabled");

	private static List<String> consul(String... env) throws Exception {
		return run(ApplicationConsulProps.class, new Properties(), env);
	}

	@Test
	void readsTheProfileKeysWithoutTheirPrefix() throws Exception {
		assertEquals(DEV, consul("APP_CONFIG_PROFILE", "dev", "CONSUL_SERVER_URL", "http://127.0.0.1:8500",
				"X_CONSUL_TOKEN", "sample-consul-token"));
	}

	@Test
	void aMissingOrWrongTokenIsRefused() throws Exception {
		assertEquals(List.of(), consul("APP_CONFIG_PROFILE", "dev", "CONSUL_SERVER_URL", "http://127.0.0.1:8500"));
		assertEquals(List.of(), consul("APP_CONFIG_PROFILE", "dev", "CONSUL_SERVER_URL", "http://127.0.0.1:8500",
				"X_CONSUL_TOKEN", "wrong"));
	}

	@Test
	void serverUrlWithItsApiVersion() throws Exception {
		assertEquals(DEV, consul("APP_CONFIG_PROFILE", "dev", "CONSUL_SERVER_URL", "http://127.0.0.1:8500/v1",
				"X_CONSUL_TOKEN", "sample-consul-token"));
	}

	@Test
	void kubernetesServiceHostTakesTheServicePortVariableWhereSet() throws Exception {
		assertEquals(DEV, consul("APP_CONFIG_PROFILE", "dev", "CONSUL_SERVER_URL", "http://consul-server:8500",
				"KUBERNETES_SERVICE_HOST", "kubernetes.default.svc", "CONSUL_SERVER_PORT", "tcp://127.0.0.1:8500",
				"X_CONSUL_TOKEN", "sample-consul-token"));
		assertEquals(DEV, consul("APP_CONFIG_PROFILE", "dev", "CONSUL_SERVER_URL", "http://localhost:8500",
				"KUBERNETES_SERVICE_HOST", "kubernetes.default.svc", "X_CONSUL_TOKEN", "sample-consul-token"));
	}

	@Test
	void noProfileReadsNothing() throws Exception {
		assertEquals(List.of(), consul("CONSUL_SERVER_URL", "http://127.0.0.1:8500", "X_CONSUL_TOKEN", "sample-consul-token"));
	}
}
