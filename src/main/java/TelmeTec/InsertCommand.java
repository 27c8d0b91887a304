/*
 * Insert command whose type is INSERT, built with or without a session.
 */
package TelmeTec;

public class InsertCommand extends InsertBase {
  
  public InsertCommand(Connection2 ctx) {
    super(ctx);
    commandType = "INSERT";
  }
  
  public InsertCommand(Session s, Connection2 ctx) throws Exception {
    super(s, ctx);
    commandType = "INSERT";
  }
  
}
