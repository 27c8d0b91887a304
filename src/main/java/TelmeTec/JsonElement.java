/*
 * Models a JSON tree node with a name, a raw string value, one of six type codes and a vector of
 * child nodes, and writes it out recursively through appendTo. Every constructor goes through the
 * four-argument one, which checks the name and the type. appendTo picks brackets and braces from
 * the type, the value and the name of the first child; nodes named "Row" become unnamed array or
 * object wrappers. Pass an empty StringBuilder for the root, because a node writes its key and
 * leading line break only when the builder already holds text.
 */
package TelmeTec;

import java.util.Vector;

public class JsonElement
{
    /**
     * Type codes accepted by setType, which rejects any value outside 0 to 5.
     */
    public static int STRING = 0;
    public static int NUMBER = 1;
    public static int BOOLEAN = 2;
    public static int NULL = 3;
    public static int OBJECT = 4;
    public static int ARRAY = 5;

    public JsonElement() throws ApplicationException
    {
        this(null, null, NULL, null);
    }

    public JsonElement(String elemName) throws ApplicationException
    {
        this(elemName, null, NULL, null);
    }

    public JsonElement(String elemName, String elemValue) throws ApplicationException
    {
        this(elemName, elemValue, NULL, null);
    }

    public JsonElement(String elemName, String elemValue, int elemType) throws ApplicationException
    {
        this(elemName, elemValue, elemType, null);
    }

    public JsonElement(String elemName, int elemType, Vector elemVector) throws ApplicationException
    {
        this(elemName, null, elemType, elemVector);
    }

    /**
     * setName runs before children is assigned, so its children check cannot fire here; a
     * non-empty vector with no name is rejected below instead, while a null or empty vector still
     * allows an unnamed node.
     */
    public JsonElement(String elemName, String elemValue, int elemType, Vector elemVector) throws ApplicationException
    {
        setName(elemName);
        setValue(elemValue);
        setType(elemType);

        if (elemVector == null)
            children = new Vector();
        else
        {
            if (StringUtil.isNullOrEmpty(elemName) && (elemVector.size() > 0))
                throw new ApplicationException("JsonElement Error", "You must specify an element name.");

            children = elemVector;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String elemName) throws ApplicationException
    {
        // After construction children is never null, so any later call with a null or empty name
        // throws; during construction a null name is stored as the empty string.
        if ((children != null) && StringUtil.isNullOrEmpty(elemName))
            throw new ApplicationException("JsonElement Error", "You must specify an element name.");

        if (StringUtil.isNullOrEmpty(elemName))
            name = "";
        else
            name = elemName;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * A non-empty STRING value is quoted and escaped by quoteJson, and an empty STRING or NULL
     * value becomes two quote characters; any other value, including null, is returned as is, so
     * NUMBER and BOOLEAN text must already be valid JSON.
     */
    public String getFormattedValue()
    {
        if ((type == STRING) && !StringUtil.isNullOrEmpty(value))
            return StringUtil.quoteJson(value);

        if (((type == STRING) || (type == NULL)) && "".equals(value))
            return "\"\"";

        return value;
    }

    public void setValue(String elemValue)
    {
        value = elemValue;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int elemType) throws ApplicationException
    {
        if ((elemType < 0) || (elemType > 5))
            throw new ApplicationException("JsonElement Error", "Invalid JsonElement type.");

        type = elemType;
    }

    public Vector getChildren()
    {
        return children;
    }

    public JsonElement getChild(int pos)
    {
        return (JsonElement) children.get(pos);
    }

    /**
     * Only a named node may gain children, the same rule the constructor applies to a non-empty
     * child vector.
     */
    public void addChild(JsonElement newChild) throws ApplicationException
    {
        if (StringUtil.isNullOrEmpty(name))
            throw new ApplicationException("JsonElement Error", "You must specify an element name when adding children.");

        getChildren().add(newChild);
    }

    public void removeChild(int pos) throws ApplicationException
    {
        getChildren().remove(pos);
    }

    public void clearChildren() throws ApplicationException
    {
        getChildren().clear();
    }

    public void appendTo(String tabSpaces, StringBuilder strRef, boolean prettyPrint)
    {
        int vectorSize = getChildren().size();
        // Despite its name, emptyString is true when the node has children, and it selects the
        // container branch below.
        boolean emptyString = vectorSize > 0;
        String newLine = (prettyPrint) ? "\r\n" : "";

        if (strRef.length() > 0)
            strRef.append(newLine);

        // An unnamed leaf is written as a bare value, quoted and escaped for STRING, as in an
        // array item.
        if (!emptyString && StringUtil.isNullOrEmpty(getName()))
        {
            strRef.append(tabSpaces);

            if ((getType() == STRING) && !StringUtil.isNullOrEmpty(getValue()))
            {
                strRef.append(StringUtil.quoteJson(getValue()));
                return;
            }

            if (getType() == STRING)
                strRef.append("\"");

            strRef.append(getValue());

            if (getType() == STRING)
                strRef.append("\"");

            return;
        }
        else if (getName().equals("Row"))
        {
            if (emptyString && getChild(0).getName().equals("Row"))
                strRef.append(tabSpaces).append("[");
            else if (getType() == OBJECT)
                strRef.append(tabSpaces).append("{");
            else if (prettyPrint)
            {
                // A non-OBJECT Row whose first child is not a Row writes no bracket; with pretty
                // printing it removes the two-character line break just appended and one indent
                // level, so its children line up with the parent.
                tabSpaces = tabSpaces.substring(2);
                strRef.setLength(strRef.length() - 2);
            }
        }
        else
        {
            if (strRef.length() > 0)
            {
                strRef.append(tabSpaces).append("\"");
                
                // The name ~empty~ produces an empty key, written as "":.
                if (!getName().equals("~empty~"))
                	strRef.append(getName());
                
                strRef.append("\":");

                if (prettyPrint)
                    strRef.append(" ");
            }

            // An ARRAY with no value, or a non-OBJECT parent whose first child is a Row, opens
            // with a bracket; an OBJECT opens with a brace unless its value already starts with
            // '{', and any other parent gets a brace.
            if (((getType() == ARRAY) && StringUtil.isNullOrEmpty(value)) ||
                (((getType() != OBJECT) && emptyString) && getChild(0).getName().equals("Row")))
                strRef.append("[");
            else if ((((getType() == OBJECT) && (StringUtil.isNullOrEmpty(getValue()) ||
                (getValue().indexOf('{') != 0))) || emptyString))
                strRef.append("{");
        }

        if (!emptyString)
        {
            if (value != null)
                strRef.append(getFormattedValue());

            // The closers mirror the openers: an OBJECT value such as {"a":1} is written raw with
            // no added braces, while a value such as "a":1 is wrapped in them.
            if ((getType() == ARRAY) && StringUtil.isNullOrEmpty(value))
                strRef.append("]");
            else if ((getType() == OBJECT) && (StringUtil.isNullOrEmpty(getValue()) ||
                (getValue().lastIndexOf('}') != (getValue().length() - 1))))
                strRef.append("}");
        }
        else
        {
            for (int iPos = 0; iPos < getChildren().size(); iPos++)
            {
                if (iPos > 0)
                    strRef.append(",");

                // Children are separated by commas and indented two more spaces when pretty
                // printing; each child writes its own leading line break.
                if (!prettyPrint)
                    getChild(iPos).appendTo("", strRef, prettyPrint);
                else
                    getChild(iPos).appendTo((tabSpaces + "  "), strRef, prettyPrint);
            }

            if (getName().equals("Row"))
            {
                if (emptyString && getChild(0).getName().equals("Row"))
                    strRef.append(newLine).append(tabSpaces).append("]");
                else if (getType() == OBJECT)
                    strRef.append(newLine).append(tabSpaces).append("}");
            }
            else
            {
                if (((getType() == ARRAY) && StringUtil.isNullOrEmpty(value)) ||
                    (((getType() != OBJECT) && emptyString) && getChild(0).getName().equals("Row")))
                    strRef.append(newLine).append(tabSpaces).append("]");
                else if ((getType() == OBJECT) ||
                    (emptyString))
                    strRef.append(newLine).append(tabSpaces).append("}");
            }
        }
    }

    private String name;
    private String value;
    private int type;
    private Vector children; // JsonElements
}
