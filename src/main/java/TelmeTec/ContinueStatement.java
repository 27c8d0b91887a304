/*
 * Implements an attribute-free continue tag: execute flushes the context, resets depth to the
 * node's and throws ContinueException; a CodeWriter visit emits a throw of RSBContinueException,
 * other visitors get the tag name.
 */
package TelmeTec;

public class ContinueStatement
    implements ElementHandler
    {
    public ContinueStatement(PathNode e)
    throws ParseException
        {
        this.e = e;
        if (e.attributes != null && e.attributes.size() != 0)
            throw new ParseException("rsb:continue", "rsb:continue should not have any attributes.", this.e);
        }

    @Override
    public void execute(ExecutionContext ctx)
    throws ContinueException
        {
        ctx.flush();
        
        // Depth must be reset before the throw, because nothing after the throw in this method
        // runs.
        ctx.restoreDepth(e.depth);
        throw new ContinueException(e);        
        }

    @Override
    public void visit(Visitor cb)
    	throws FormatterException
	    {
	    if (cb instanceof CodeWriter)
	    	emitContinue((CodeWriter)cb);
	    else
	        cb.visitTag("rsb:continue");
		}
   
    
    private void emitContinue(CodeWriter cb)
        throws FormatterException
        {
        if (e != null)
            cb.lineInfo(e).newLine();

        cb.append("throw new RSBContinueException(null)").endStatement();
        }


    private PathNode e;
    }
