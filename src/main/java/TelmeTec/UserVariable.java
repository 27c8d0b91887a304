package TelmeTec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A MySQL account. The password is kept as mysql_native_password keeps it: "*" and the hex of
 * SHA1(SHA1(password)); an empty password is kept empty.
 */
public class UserVariable {
	private String host;
	private String name;
	private String password;

	public UserVariable(String host, String name, String password) {
		this.host = host;
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Turns a clear password into its stored form; a value already in stored form ("*" and 40 hex
	 * digits) is kept.
	 */
	public static String parseValue(String value) {
		if (value == null || value.length() == 0) {
			return "";
		}

		if (value.length() == 41 && value.charAt(0) == '*' && value.substring(1).matches("[0-9A-Fa-f]{40}")) {
			return value.toUpperCase();
		}

		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] hash = sha.digest(sha.digest(value.getBytes(StandardCharsets.UTF_8)));
			StringBuilder sb = new StringBuilder("*");

			for (byte b : hash) {
				sb.append(String.format("%02X", b));
			}

			return sb.toString();
		} catch (Exception e) {
			throw new CodecException(CodecException.describe(e));
		}
	}

	/**
	 * The SHA1(SHA1(password)) bytes of a stored password, or an empty array for no password.
	 */
	public static byte[] decodePassword(String stored) {
		if (stored == null || stored.length() < 41) {
			return new byte[0];
		}

		byte[] hash = new byte[20];

		for (int i = 0; i < 20; i++) {
			hash[i] = (byte)Integer.parseInt(stored.substring(1 + 2 * i, 3 + 2 * i), 16);
		}

		return hash;
	}
}
