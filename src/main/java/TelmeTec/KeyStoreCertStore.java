package TelmeTec;

/** The PFX (PKCS#12) store of types 2/3. */
class KeyStoreCertStore extends CertStore
{
}
