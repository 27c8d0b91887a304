/*
 * Maps algorithm names to dotted object identifier strings through a fixed table, and lookupOid
 * turns a name into its identifier or hands the input back unchanged when no entry matches.
 */
package TelmeTec;

class AlgorithmOid
{
	public String name = "";
	public String oid = "";

	/**
	 * Several names share one identifier, such as SHA256 and SHA-256 or the RC2 variants, but
	 * every name appears once, so the scan order in lookupOid never changes a result.
	 */
	private static final AlgorithmOid[] ALGORITHMS = new AlgorithmOid[] {
		new AlgorithmOid("RC2", "1.2.840.113549.3.2"),
		new AlgorithmOid("RC2CBC40", "1.2.840.113549.3.2"),
		new AlgorithmOid("RC2CBC64", "1.2.840.113549.3.2"),
		new AlgorithmOid("RC2CBC128", "1.2.840.113549.3.2"),
		new AlgorithmOid("SHA1", "1.3.14.3.2.26"),
		new AlgorithmOid("MD2", "1.2.840.113549.2.2"),
		new AlgorithmOid("MD5", "1.2.840.113549.2.5"),
		new AlgorithmOid("MD2RSA", "1.2.840.113549.1.1.2"),
		new AlgorithmOid("MD4RSA", "1.2.840.113549.1.1.3"),
		new AlgorithmOid("MD5RSA", "1.2.840.113549.1.1.4"),
		new AlgorithmOid("SHA1RSA", "1.2.840.113549.1.1.5"),
		new AlgorithmOid("RC2CBC", "1.2.840.113549.3.2"),
		new AlgorithmOid("RC4", "1.2.840.113549.3.4"),
		new AlgorithmOid("DES", "1.3.14.3.2.7"),
		new AlgorithmOid("3DES", "1.2.840.113549.3.7"),
		new AlgorithmOid("DESCBC", "1.3.14.3.2.7"),
		new AlgorithmOid("3DESCBC", "1.2.840.113549.3.7"),
		new AlgorithmOid("DES_EDE3_CBC", "1.2.840.113549.3.7"),
		new AlgorithmOid("AES", "2.16.840.1.101.3.4.1.2"),
		new AlgorithmOid("AESCBC128", "2.16.840.1.101.3.4.1.2"),
		new AlgorithmOid("AESCBC192", "2.16.840.1.101.3.4.1.22"),
		new AlgorithmOid("AESCBC256", "2.16.840.1.101.3.4.1.42"),
		new AlgorithmOid("SHA256", "2.16.840.1.101.3.4.2.1"),
		new AlgorithmOid("SHA-256", "2.16.840.1.101.3.4.2.1"),
		new AlgorithmOid("SHA384", "2.16.840.1.101.3.4.2.2"),
		new AlgorithmOid("SHA-384", "2.16.840.1.101.3.4.2.2"),
		new AlgorithmOid("SHA512", "2.16.840.1.101.3.4.2.3"),
		new AlgorithmOid("SHA-512", "2.16.840.1.101.3.4.2.3"),
		new AlgorithmOid("SHA224", "2.16.840.1.101.3.4.2.4"),
		new AlgorithmOid("SHA-224", "2.16.840.1.101.3.4.2.4")
	};

	public AlgorithmOid(String name, String oid)
	{
		this.name = name;
		this.oid = oid;
	}

	/**
	 * A linear scan with case-sensitive equals: "SHA-256" yields 2.16.840.1.101.3.4.2.1, while
	 * "sha256" matches nothing and comes back as "sha256"; null and empty input are also returned
	 * as given, so a miss looks like the input string itself.
	 */
	static String lookupOid(String alg)
	{
		if (alg != null && alg.length() > 0)
		{
			for (int i = 0; i < ALGORITHMS.length; i++)
			{
				if (alg.equals(ALGORITHMS[i].name))
					return ALGORITHMS[i].oid;
			}
		}
		else
			return alg;
		return alg;
	}
}
