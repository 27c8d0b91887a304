/*
 * Encodes and decodes an ordered set of Pkcs12Attribute entries as one tagged ASN.1 element,
 * encoding each attribute in turn into a scratch buffer and wrapping that buffer with the tag set
 * in the constructor.
 */
package TelmeTec;

import java.util.Vector;

class Pkcs12AttrSet extends SerializableField {

   Vector attributes = new Vector();

   public Pkcs12AttrSet() {
      super();
      tag = 0x31;
   }

   public void addAttribute(Pkcs12Attribute attribute) {
      attributes.add(attribute);
   }

   @Override
   public void encode(AsnInput encodedOutput) throws CodecException {

      AsnInput temp = new AsnInput();

      for (int i = 0; i < attributes.size(); i++) {
         // The raw Vector accepts any object, so each entry is checked before encoding and a wrong
         // type aborts the whole encode with a CodecException.
         if (!(attributes.get(i) instanceof Pkcs12Attribute)) {
            throw new CodecException(0xde, "Type validation error in PKCS12AttrSet.");
         }
         Pkcs12Attribute obj = ((Pkcs12Attribute)attributes.get(i));
         obj.encode(temp);
      }

      temp.setTag(tag);
      encodedOutput.writeElement(temp.getTag(), temp.getBuffer(), temp.getOffset(), temp.getLength());

   }

   @Override
   public void decode(AsnInput encodedInput) throws CodecException {

      AsnInput temp = encodedInput.readSequence();

      checkTag(temp);

      // Decoding drops any earlier contents and reads required attributes until the nested element
      // is used up.
      attributes = new Vector();

      while (!temp.atEnd()) {
         Pkcs12Attribute obj = new Pkcs12Attribute();
         obj.setOptional(false);
         obj.decode(temp);
         attributes.add(obj);
      }

      temp.endSequence();

   }

}
