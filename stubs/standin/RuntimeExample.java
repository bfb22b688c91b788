/*
 * The start: a short example that does the integration runtime's part, and no more.
 * Usage: RuntimeExample <provider class> <application name> <properties file>
 * Loads the module properties (key=value, with .type.<key>=<type> entries), creates the provider by its name,
 * calls getExternalApplicationProperties(appName, dictionary) and prints the returned map, one key=value a line, sorted.
 */
package standin;

import com.tibco.bw.runtime.customProps.ExternalApplicationProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class RuntimeExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: RuntimeExample <provider class> <application name> <properties file>");
			System.exit(2);
		}
		Properties dictionary = new Properties();
		try (InputStream in = new FileInputStream(args[2])) {
			dictionary.load(in);
		}
		ExternalApplicationProperties provider = (ExternalApplicationProperties) Class.forName(args[0])
				.getDeclaredConstructor().newInstance();
		Map<String, String> properties = provider.getExternalApplicationProperties(args[1], dictionary);
		new TreeMap<>(properties).forEach((key, value) -> System.out.println(key + "=" + value));
	}
}
