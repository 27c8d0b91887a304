package TelmeTec;

/** The PKCS#7 (P7B) store of types 11 (file) and 12 (data), read by this code itself. */
class NativeCertStore extends Pkcs7CertificateStore
{
}
