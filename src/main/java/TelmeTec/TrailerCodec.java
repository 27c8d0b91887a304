package TelmeTec;

/** One part of a CompositeSerializer, kept as read with its tag. */
class TrailerCodec extends CertificateChoice
{
}
