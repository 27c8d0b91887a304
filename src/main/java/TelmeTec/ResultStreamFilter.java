/*
 * Reads and writes one record laid out as an optional header section tagged 160, then six codec
 * sections in the fixed order of the fields, then optional markers tagged 161, 162 and 163 in that
 * order. parseContent walks these sections and stops at the first codec that does not match,
 * returning the position it reached. serialize writes the same sections into a memory buffer and
 * hands it to the output in one write. Marker presence is detected once per instance and kept in
 * the flag objects and the handled fields.
 */
package TelmeTec;

class ResultStreamFilter extends FilterBase {
       HeaderCodec headerCodec = new HeaderCodec(160);
       StringCodec stringCodec = new StringCodec();
       NumberCodec numberCodec = new NumberCodec();
       DateCodec dateCodec = new DateCodec();
       TimeCodec timeCodec = new TimeCodec();
       DateCodec dateTimeCodec = new DateCodec();
       BlobCodec blobCodec = new BlobCodec();
       MarkerFlag flag161 = new MarkerFlag();
       MarkerFlag flag162 = new MarkerFlag();
       MarkerFlag flag163 = new MarkerFlag();
       /**
        * Each handled field is set once its marker has been checked for, found or not; afterwards
        * parseContent relies on the recorded flag without peeking again.
        */
       private boolean handled161 = false;
       private boolean handled162 = false;
       private boolean handled163 = false;

       /**
        * serialize writes headerTag 48 after the blob section. All three markers start unflagged,
        * so they are written only after a parse has found them or a caller has set them.
        */
       public ResultStreamFilter() {
           headerTag = 48;
           flag161.setCode(161);
           flag162.setCode(162);
           flag163.setCode(163);
           flag161.setFlag(false);
           flag162.setFlag(false);
           flag163.setFlag(false);
           headerCodec.buffer = new NullBuffer();
       }

       @Override
       public void serialize(OutputBuffer ob) throws RandomException {
           OutputBuffer memob = new OutputBuffer();
           if(headerCodec.enabled) {
               headerCodec.serialize(memob);
           }
           stringCodec.serialize(memob);
           numberCodec.serialize(memob);
           dateCodec.serialize(memob);
           timeCodec.serialize(memob);
           dateTimeCodec.serialize(memob);
           blobCodec.serialize(memob);
           memob.writeTag(headerTag);
           if(flag161.isFlagged()) {
               flag161.setCode(161);
               flag161.serialize(memob);
           }
           if(flag162.isFlagged()) {
               flag162.setCode(162);
               flag162.serialize(memob);
           }

           // Write out flag163...
           if(flag163.isFlagged()) {
               flag163.setCode(163);
               flag163.serialize(memob);
           }

           ob.write(memob.toByteArray());
       }

       @Override
       protected int parseContent(byte[] bb, int pos) {
           if(pos >= bb.length) {
               return pos;
           }

           // optional info header
           if(peekByte(bb, pos) == 160) {
               pos = headerCodec.parse(bb, pos);
           } else {
               headerCodec.setPresent(false);
           }

           // tpos is returned as soon as a codec reports no match; pos advances only once all six
           // sections have matched.
           int tpos = stringCodec.parse(bb, pos);
           if(!stringCodec.matched) {
               return tpos;
           }

           tpos = numberCodec.parse(bb, tpos);
           if(!numberCodec.matched) {
               return tpos;
           }

           tpos = dateCodec.parse(bb, tpos);
           if(!dateCodec.matched) {
               return tpos;
           }

           tpos = timeCodec.parse(bb, tpos);
           if(!timeCodec.matched) {
               return tpos;
           }

           tpos = dateTimeCodec.parse(bb, tpos);
           if(!dateTimeCodec.matched) {
               return tpos;
           }

           tpos = blobCodec.parse(bb, tpos);
           if(!blobCodec.matched) {
               return tpos;
           }

           pos = tpos;

           // each optional marker is looked for only once
           if(!handled161) {
               // If the buffer ends before a marker is checked, its handled field stays false, so
               // a later call checks it instead of recording it as absent.
               if(pos >= bb.length) {
                   return pos;
               }

               checkFlag161(bb,pos);
           }

           if(flag161.isFlagged()) {
               pos = flag161.parse(bb, pos);
           }

           if(!handled162) {
               if(pos >= bb.length) {
                   return pos;
               }

               checkFlag162(bb,pos);
           }

           // Parse flag 162...
           if(flag162.isFlagged()) {
               pos = flag162.parse(bb, pos);
           }

           if(!handled163) {
               if(pos >= bb.length) {
                   return pos;
               }

               checkFlag163(bb,pos);
           }

           // Parse 163...
           if(flag163.isFlagged()) {
               pos = flag163.parse(bb, pos);
           }

           // Whatever follows the markers is left to parseTail, and its result is the method's
           // result.
           return parseTail(bb, pos);
       }

       private void checkFlag161(byte[] buf, int pos) {
           if(peekByte(buf, pos) == 161) {
               flag161.setFlag(true);
           }

           handled161 = true;
       }

       private void checkFlag162(byte[] buf, int pos) {
           if(peekByte(buf, pos) == 162) {
               flag162.setFlag(true);
           }

           handled162 = true;
       }

       private void checkFlag163(byte[] buf, int pos) {
           if(peekByte(buf, pos) == 163) {
               flag163.setFlag(true);
           }

           handled163 = true;
       }
}
