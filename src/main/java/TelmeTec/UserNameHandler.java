/*
 * Answers a query by its table source. The stored-procedure name gets an empty parameter batch.
 * Any other source opens a connection to its data source and builds a batch from the query text,
 * bound to this handler's session. The batch is written into a packet buffer, and sendPacket then
 * adds a row-count field when rows exist plus trailing fields carrying the session id before
 * sending.
 */
package TelmeTec;

/**
 * Handler for the sp_oledb_ro_usrname stored procedure.
 *
 */
class UserNameHandler extends StatementBase {

  private TdsSession s;

  public UserNameHandler(TdsSession s) {
    this.s = s;
  }

  @Override
  public void execute(ProtocolChannel c, SqlText q, Object[] parms)
    throws ProtocolException {
    ParsedQuery pq = q.getParsedQuery();

    TableSource fi;
    try {
      fi = pq.getTableSource();
    } catch(Exception ex) {
      throw new ProtocolException(16, CodecException.wrap(ex));
    }

    // This local shadows the session field, so the session is reached through this.s here;
    // sendPacket reads the field.
    ParameterBatch s = null;
    if (fi.getName().equalsIgnoreCase("sp_oledb_ro_usrname")) {
      s = ParameterBatchFactory.empty();
    } else {
      try {
        AbstractConnection conn = c.openConnection(fi.getDataSource());
        ParamSpec si = new ParamSpec();
        if (pq != null) {
          SessionBinding sip = new SessionBinding(this.s);
          si.value = q.getText();
          s = ParameterBatchFactory.create(sip, conn, new ParamSpec[] {
            si
          }, c.getOptions());
        }
      } catch (Exception ex) {
        throw new ProtocolException(16, CodecException.wrap(ex));
      }
    }

    PacketBuffer pb = new PacketBuffer();
    int dfn = 0;
    if (s != null) {
      dfn = writeBatch(c, s, pb, true);
    }

    // The packet is sent only when the channel is not enabled.
    if (!c.isEnabled()) {
      sendPacket(c, pb, (short) 224, dfn);
    }
  }

  @Override
  public void sendPacket(ProtocolChannel c, PacketBuffer pb, short dataFlags,
                            int numRows)
    throws ProtocolException {
    // A zero row count skips the option and row-count field and sends only the trailing fields.
    if (numRows != 0) {
      sendOption(c, (short) 4, pb, false);
      PacketBuffer optionData = pb;

      PacketWriter.writeField(optionData, s.id, (short) 17,
                           (short) 193,
                           numRows);
    }

    PacketWriter.writeInt(pb, 0);
    PacketWriter.writeLong(pb, s.id, (short) 0,
                           (short) 224, 0L);
    sendOption(c, (short) 4, pb, true);

  }
}
