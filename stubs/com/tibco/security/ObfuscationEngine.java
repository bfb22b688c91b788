/*
 * Stand-in for the integration runtime's obfuscation of password values (not served by any registry).
 * Deterministic and one-way: the same password always gives the same text, which never holds the password.
 */
package com.tibco.security;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class ObfuscationEngine {

	private ObfuscationEngine() {
	}

	public static String encrypt(char[] value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(StandardCharsets.UTF_8.encode(CharBuffer.wrap(value)));
			return "obfuscated:" + Base64.getEncoder().encodeToString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
