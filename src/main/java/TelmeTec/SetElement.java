/*
 * Treats a set element's text as code made of name=value lines and turns it into SetStatement
 * objects for the element's item and namespace. The constructor reads the text and accepts only
 * the item and ns attributes. buildStatements splits the code on newlines, skips empty lines, and
 * unwraps values in '''...''' or double quotes. execute resets the context, sets its depth and
 * runs every statement in order. visit visits the element itself, then passes the same statements
 * to the visitor.
 */
package TelmeTec;

import java.util.Enumeration;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////
//
// SetElement
//
// Represents the set element, which assigns values to items.
//
/////////////////////////////////////////////////////////////////////////

public class SetElement implements ElementHandler {
    private String itemName;
    private String setCode;
    private String namespace;
    private PathNode element;

    public SetElement(PathNode theElement) throws
        ParseException {

        element = theElement;

        String item = null;
        String ns = null;

        Attribute attrib;
        String name;
        String value;


        // Read the optional item and ns attributes.
        int i = 0;
        setCode = element.getText();
        Enumeration attrbutes = element.attributes.elements();
        while(attrbutes.hasMoreElements()) {
            attrib = (Attribute) attrbutes.nextElement() ;
            name = attrib.getName();
            value = attrib.getValue();
            if(name.equals("item")) {
                item = value;
            }
            else if (name.equals("ns")) {
                ns = value;
            }
            else {
                // Any attribute other than item or ns makes construction fail.
                throw(new ParseException("rsb:setm",
                                         "Unknown attribute \"" + name + "\".",
                                         element));
            }
            i++;
        }

        init(item, setCode, ns);

    }

    private void init(String item, String code, String ns) throws
        ParseException {

        itemName = item;
        setCode = code;
        namespace = ns;
    }


    @Override
    public void execute(ExecutionContext ec) throws TransformException {
        ec.reset();
        ec.setDepth(element.depth);

        applyAll(this, ec);
    }

    public static void applyAll(SetElement se, ExecutionContext ec) throws
        TransformException {

        // Statements are rebuilt from setCode on each call, so a malformed line is reported here,
        // when the element runs.
        Vector totalSet = buildStatements(se);

        try {
            for(int k = 0; k < totalSet.size(); k++) {
                SetStatement.execute((SetStatement)totalSet.get(k),
                               ec);
            }
        }
        catch(TransformException e) {
            // A TransformException from any statement is wrapped again as a ParseException that
            // quotes this set code and points at the element.
            throw(new ParseException("rsb:setm",
                                     "Failed to execute set code: \"" +
                                     se.setCode + "\". Error: " +
                                     StringUtil.getErrorMessage(e), se.element));
        }
    }

    private static Vector buildStatements(SetElement se) throws
        TransformException {

        String code = se.setCode;
        Vector totalSet = new Vector();

        String line;
        String crlf = "\n";

        String[] lines = StringUtil.split(code, crlf);
        // A null split result gives an empty statement list.
        if(lines == null) {
            return(totalSet);
        }

        for(int i = 0; i < lines.length; i++) {

            line = lines[i];

            if(StringUtil.isEmpty(line)) {
                // Nothing to see here.
                continue;
            }

            // Found a non-empty line:
            int equalsLoc = line.indexOf('=');
            // An index of -1 means the line has no '=', and 0 means the name is empty; both are
            // rejected. Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
            if(equalsLoc <= 0) {
                throw(new ParseException
                      ("rsb:setm",
                       "Invalid set code: \"" + line + "\".",
                       se.element));
            }

            String name = line.substring(0, equalsLoc).trim();
            String value = line.substring(equalsLoc + 1).trim();

            if(value.startsWith("'''")) {
                // Multi-line value: join lines until the closing '''.
                value = value.substring(3);
                // Later lines are appended, untrimmed, after a newline until one ends in ''' or
                // the lines run out. Raising i keeps those lines from being parsed again. For
                // example, "x='''a" followed by "b'''" gives the value "a\nb".
                while(!value.endsWith("'''") &&
                      i < (lines.length - 1)) {
                    i++;
                    value += crlf + lines[i];
                }

                // If no closing ''' is found, the joined text is kept as it is.
                if(value.endsWith("'''")) {
                    value = value.substring(0, value.length() - 3);
                }
            }
            else if(value.startsWith("\"")) {
                // Only the opening quote is needed; a closing quote is removed only when present,
                // so "abc gives abc.
                value = value.substring(1);
                if(value.endsWith("\"")) {
                    value = value.substring(0, value.length() - 1);
                }
            }

            // Every statement carries this element's item name and namespace, and the last
            // argument is always null.
            totalSet.add(new SetStatement(se.itemName, name, value,
                                          se.namespace, null));
        }

        return(totalSet);
    }

    @Override
    public void visit(Visitor v) throws TransformException {
        // The element is visited and its visit ended before any of its statements are visited.
        v.visitElement(element).endVisit();

        Vector totalSet = buildStatements(this);
        for(int i = 0; i < totalSet.size(); i++) {
            ((SetStatement)totalSet.get(i)).accept(v);
        }
    }
}
