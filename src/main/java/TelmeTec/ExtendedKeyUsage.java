package TelmeTec;

/**
 * Overview:
 * Represents a collection of extended key purpose identifiers, which indicate the purpose of the certificate's public key.
 */
class ExtendedKeyUsage extends EncodableList {
    /// <summary>
    /// Initializes a new instance of the <see cref="ExtendedKeyUsage"/> class.
    /// </summary>
    public ExtendedKeyUsage() {
        // 0x30 is the DER SEQUENCE tag.
        tag = 0x30;
    }

    /// <summary>
    /// Serializes the object in DER format.
    /// </summary>
    /// <param name="s">The output DER stream.</param>
    @Override
    public void encode(ByteSink s) throws CertException {
        ByteSink inner = new ByteSink();

        // Every entry must be an ObjectIdentifier; any other type fails the whole encoding.
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof ObjectIdentifier)) {
                throw (new CertException(222, "Type validation error in ExtKeyUsage."));
            }
            ((ObjectIdentifier) (items.get(i))).encode(inner);
        }

        // Wraps the encoded identifiers in one tagged, length-prefixed SEQUENCE.
        inner.encapsulate(tag);
        s.write(inner.toByteArray());
    }

    /// <summary>
    /// Creates an item for the collection.
    /// </summary>
    /// <returns>The newly created ObjectIdentifier.</returns>
    @Override
    protected EncodableBase createEntry() {
        ObjectIdentifier oi = new ObjectIdentifier();
        return oi;
    }
}
