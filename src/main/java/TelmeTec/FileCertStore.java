package TelmeTec;

/** The certificate file and data stores of types 6 and up (PEM or DER certificates, a PEM private key). */
class FileCertStore extends CertStore
{
}
