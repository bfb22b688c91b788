/*
 * Stand-in for the integration runtime's plug-in interface (the runtime is not served by any registry).
 * Only the two methods that the five providers implement; the runtime calls the two-argument one.
 */
package com.tibco.bw.runtime.customProps;

import java.util.Dictionary;
import java.util.Map;

public interface ExternalApplicationProperties {

	Map<String, String> getExternalApplicationProperties(String appName);

	/** The application's module properties come in the dictionary; providers that need none write only the first method. */
	default Map<String, String> getExternalApplicationProperties(String appName, Dictionary dict) {
		return getExternalApplicationProperties(appName);
	}
}
