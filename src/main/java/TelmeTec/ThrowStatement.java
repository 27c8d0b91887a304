package TelmeTec;

import java.util.Enumeration;

/**
 * <p>Implements throw.
 *
 * <pre>
 * &lt;rsb:throw code="{exceptionType}" description="{message}" details="{details/underlyingException"/&gt;
 * @see Attribute
 */
public class ThrowStatement implements ElementHandler
{
  private Expression code,details,description;
  private PathNode source;

  /**
   * Constructs the ThrowStatement from an XML Element.
   *@param node
   */
  public ThrowStatement(PathNode node) throws ParseException
  {
    // Attribute names are matched by prefix, so "description" and "message" both set the text. Any
    // other name is rejected.
    source=node;
    Enumeration attributes=source.attributes.elements();
    int t=0;
    while (attributes.hasMoreElements())
    {
      Attribute attribute=(Attribute) attributes.nextElement();
      String name=attribute.getName();
      String val=attribute.getValue();
      if (name.equals("code"))
          code=new Expression(val,source);
      else if (name.startsWith("desc")||name.startsWith("mes"))
        description=new Expression(val,source);
      else if (name.startsWith("details"))
        details=new Expression(val,source);
      else
        throw new ParseException("rsb:throw","Unknown attribute "+name+".",source);
      t++;
    }

    // Only code is required; the missing text parts default to empty expressions.
    if (code==null)
        throw new ParseException("rsb:throw","Attribute code must be specified.",source);
    if (description==null)
        description=new Expression("",source);
    if (details==null)
        details=new Expression("",source);
  }

  /**
   * Implemented from ElementHandler
   */
  @Override
  public void execute(ExecutionContext ctx) throws ScriptFailureException
  {
      ctx.enter();
      ctx.setPosition(source.position);
      // Always ends by throwing; nothing after this line runs.
      raise(this,ctx);
  }

  /**
   * Raises the exception described by a ThrowStatement.
   *@param th the ThrowStatement to raise
   *@param ctx the ExecutionContext in which to look for variables once in need.
   * @throws ScriptFailureException always.
   */
  public static void raise(ThrowStatement th,ExecutionContext ctx) throws ScriptFailureException
  {
      // All three expressions are evaluated now, in the running context, so variables take their
      // current values.
      ParseException pe=new ParseException(th.code.evaluate(ctx),
                                                     th.description.evaluate(ctx),
                                                     th.source);
      pe.setDetails(th.details.evaluate(ctx));
      throw pe;
  }
  
 /**
   * Constructs a ThrowStatement from its primitives.
   *@param e the exception to be thrown.
   *@param msg a descriptive message.
   *@param details details of the underlying exception or null if no details.
   */
  public ThrowStatement(String e,String msg,String details) throws ParseException
  {
      // A null code or message leaves its field null and source stays null, so raise and emitCode
      // must not be given such parts. Null details default to an empty expression.
      if (e!=null)
        code=new Expression(e,null);
      if (msg!=null)
        description=new Expression(msg,null);
      if (details!=null)
        this.details=new Expression(details,null);
      else
        this.details=new Expression("",null);
  }

  /**
   * Implemented from ElementHandler
   *@param v
   */
  @Override
  public void visit(Visitor v) throws ScriptFailureException
  {
    if (v instanceof CodeWriter)
      emitCode((CodeWriter)v);
    else
      v.unsupported("rsb:throw");
  }

  private void emitCode(CodeWriter em) throws ScriptFailureException
  {
    // Source marking is skipped for statements built from strings, which have no element.
    if (source!=null)
        em.lineInfo(source).newLine();
    em.append("RSBThrowKeyWord.Exec(");
    em.appendCall("RSBThrowKeyWord",code,description,details).append(", ");
    em.appendContext().append(")").endStatement();
  }
}
