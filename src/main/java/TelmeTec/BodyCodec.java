package TelmeTec;

/** One part of a CompositeSerializer, kept as read with its tag. */
class BodyCodec extends CertificateChoice
{
}
