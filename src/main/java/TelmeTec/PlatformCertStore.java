package TelmeTec;

/** The store of the Java platform security API (java.security.KeyStore): used for every store type but 11/12 while UsePlatformSecurityAPI is on, and for the JKS types 4/5. */
class PlatformCertStore extends CertStore
{
}
