/*
 * Holds a list of CertificateChoice items and converts it to and from a tagged set encoding over
 * PacketBuffer2. encode writes every item into a scratch buffer and then copies that buffer, under
 * the set's tag and header, into the caller's buffer. decode opens a nested sequence, checks its
 * tag, and reads items until the sequence is empty.
 */
package TelmeTec;

import java.util.Vector;

class CertificateSet extends BaseSerializable {
	Vector items;

	public CertificateSet() {
		// 0x11 with the 0x20 constructed bit added gives 0x31, the tag that encode writes on the
		// sequence.
		tag = 0x11 + 32;
		items = new Vector();
	}

	public void add(CertificateChoice cert) {
		items.add(cert);
	}

	public int size() {
		return items.size();
	}

	@Override
	public void encode(PacketBuffer2 buffer) throws DatabaseException {
		PacketBuffer2 sequence = new PacketBuffer2();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof BaseSerializable)) {
				throw new DatabaseException(222,
						"Type validation error in ExtendedCertificatesAndCertificates.");
			}
			((CertificateChoice) items.get(i)).encode(sequence);
		}
		sequence.writeTag(tag); // 0x31
		buffer.writeHeader(sequence.getTagClass(), sequence.getTagNumber(),
				sequence.getLength(), sequence.isConstructed());
		buffer.write(sequence.getBytes(), sequence.getOffset(), sequence.getLength(), sequence.getCapacity());
	}

	@Override
	public void decode(PacketBuffer2 buffer) throws DatabaseException {
		PacketBuffer2 sequence = buffer.openSequence();
		checkTag(sequence);
		// Decoding replaces any items already held rather than appending to them.
		items = new Vector();
		while (!sequence.isEmpty()) {
			CertificateChoice cert = new CertificateChoice();
			cert.decode(sequence);
			items.add(cert);
		}
		sequence.close();
	}

}
