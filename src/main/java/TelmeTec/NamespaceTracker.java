package TelmeTec;

/**
 * Keeps a stack of namespace scopes as events pass through. Filters decide which events are
 * forwarded.
 */
class NamespaceTracker extends BaseHandler {
  /**
   * One ElementState per open element, with the innermost last.
   */
  private java.util.Vector contexts = new java.util.Vector();
  private java.util.Vector filters = new java.util.Vector();
  /**
   * Holds the matching filter's value while a matched element is open. It is empty when no match
   * is open.
   */
  private TextBuffer pending = new TextBuffer();
  /**
   * 0 skips until a match, 1 skips inside a match, and 2 forwards everything.
   */
  private int state;


  public NamespaceTracker(Object input, Object handler) {
    super(input, handler);
    // reset sets state to 0.
    try {
      reset();
    }
    catch (XmlException4 x) {}
  }


  //setFilterList sets one or more filters
  //Parameters:
  //  filterList: comma-delimited list of filters
  public void setFilterList(String filterList) {
    //split the comma-delimited list into discrete parts
    StringList elements = new StringList();
    // Each call replaces the filters instead of adding to them.
    tokenize(filterList, ",", elements);

    //add the filters
    filters.clear();
    for (int i = 0; i < elements.size(); i++)  {
      NamespaceFilter ns=new NamespaceFilter();
      ns.parse(elements.get(i));
      filters.add(ns);
    }
  }


  public void setState(int value){
    state = value;
  }


  //depth returns the element depth
  public int depth() {
    return contexts.size();
  }


  //processText lets the current element process the text
  //Returns the result, or an empty string if there is no element
  public String processText(String text){
    // The shared buffer is reused, so only the returned string lasts.
    buffer.clear();

    if (contexts.size() > 0) 
      currentElement().resolve(text, buffer);

    return buffer.getValue();
  }


  //lookupPrefix will return the prefix for an element
  //Parameters:
  //  ns: the namespace
  //  topScope: if true, start at the current element, else at its parent
  //The search runs from the innermost scope outwards.
  public String lookupPrefix(String ns, boolean topScope) {
    buffer.clear();
    // When starting at the parent with fewer than two open elements, the loop does not run and the
    // cleared buffer is returned.
    int start = topScope ? contexts.size() - 1 : contexts.size() - 2;
    for (int i = start; i >= 0; i--)  {
      ElementState props = (ElementState)contexts.get(i);
      if (props.findPrefix(ns, buffer)) break;
    }

    return buffer.getValue();
  }

  //lookupPrefixFrom searches outwards starting at the given depth
  public String lookupPrefixFrom(String ns, int from){
    buffer.clear();
    // from must be below depth(). Otherwise Vector.get throws ArrayIndexOutOfBoundsException.
    for (int i = from; i >= 0; i--)    {
      ElementState props = (ElementState)contexts.get(i);
      if (props.findPrefix(ns, buffer)) break;
    }

    return buffer.getValue();
  }


  //applyFilters passes the list to every enclosing element, innermost first
  //Parameters:
  //  filters: list to pass on
  public void applyFilters(StringList filters){
    //run through the enclosing elements
    for (int i = contexts.size() - 2; i >= 0; i--) {
      //get the current context
      ElementState context = (ElementState) contexts.get(i);

      //apply the list
      context.applyTo(filters, true);
    }
  }


  //currentElement returns the curret element state
  public ElementState currentElement()  {
    // Returns null when no element is open.
    if (contexts.size() == 0) 
      return null;

    return (ElementState) contexts.lastElement();
  }


  //elementAt returns the element state at the given depth
  public ElementState elementAt(int depth) {
    if (contexts.size() == 0) 
      return null;

    // A depth outside 0..depth()-1 throws.
    return (ElementState) contexts.get(depth);
  }


  //isDefaultNamespace checks if a given default namespace is the namespace
  //in scope
  //Parameters:
  //  qname: the qualified name to check
  //  namespace: the namespace to match
  //  uri: the URI to match
  //The prefix of qname selects the xmlns declaration to look up,
  //and the declared value is compared against the URI.
  public boolean isDefaultNamespace(String qname, String namespace, String uri){
    TextBuffer xmlns=new TextBuffer();
    TextBuffer ns = new TextBuffer();
    TextBuffer local = new TextBuffer();

    //split the name
    splitName(qname, local, ns);

    // E.g. "a:b" looks up "xmlns:a", and a name without a prefix looks up "xmlns".
    if (local.length() > 0) {
      xmlns.setValue("xmlns:");
      xmlns.append(local.getValue()); //local name here is the prefix
    }
    else
      xmlns.setValue("xmlns");

    //if the namespaces match, the declared value must match the URI
    if (ns.equals(namespace)) {
      //look up the declaration in scope
      String prefix = lookupPrefix(xmlns.getValue(), true);

      //if a matched URI, we have a default
      return matches(prefix, uri);
    }

    return false;
  }


  //reset overrides BaseHandler reset
  @Override
  public void reset() {
    super.reset();
    // Sets state back to 0 after the base reset.
    state = 0;
  }


  //collectAttributes
  //This appends all of the attributes to a list
  //Parameters:
  //  attrNames: list of attribute names
  //  attrValues: list of attribute values
  private void collectAttributes(StringList attrNames, StringList attrValues) {
    int count = attributes.size();
    for (int i = 0; i < count; i++) {
      // Builds "prefix:name", e.g. "xs:type", or just the name when there is no prefix.
      TextBuffer buffer =new TextBuffer();
      Attribute attr = ((Attribute)attributes.get(i));

      //get the attribute
      String prefix = attr.getPrefix();
      String name = attr.getName();
      String value = attr.getValue();

      //write out the prefix:localname
      buffer.setValue(prefix);

      //if there is a prefix, write an ':'
      if (buffer.length() > 0) buffer.append(":");

        //write out the name
      buffer.append(name);

      //add the name and value
      attrNames.add(buffer.getValue());
      attrValues.add(value);
    }
  }


  //declareNamespaces
  //This evaluates and declares all namespaces
  //in an element
  //Parameters:
  //  element: The current element
  //  elementName: The name of the current element
  private void declareNamespaces(ElementState element, String elementName) {
    // Declarations starting with xmlns are kept apart from ordinary attributes.
    StringList attrNames = new StringList();
    StringList attrValues = new StringList();

    //set the element name
    element.setName(elementName);

    //collect the attributes
    collectAttributes(attrNames, attrValues);

    //run through the attributes and add the namespaces
    for (int i = 0; i < attrNames.size(); i++) {
      String attrName = attrNames.get(i);
      String attrValue = attrValues.get(i);

      //if it's a namespace, declare the it in the current context
      if (hasName(attrName, "xmlns"))
        element.declareNamespace(attrName, attrValue);
      else
        element.addAttribute(attrName, attrValue);
     }
   }


  //runFilters
  //This runs the namespace filters on the current element
  //Parameters:
  //  element: The current element
  private boolean runFilters(ElementState element){
    //let every filter see the element and its parent
    for (int i = 0; i < filters.size(); i++) {
      //get the parent element
      ElementState parent = null;
      // The root element has no parent. Every filter is updated with the tree position even while
      // a match is open; only new matching is held off.
      if (contexts.size() < 2) 
        parent=null;
      else 
        parent = (ElementState) contexts.get(contexts.size() - 2);

      //and apply the filter
      ((NamespaceFilter) filters.get(i)).update(parent, element);
    }

    //if a match is already pending, don't match again
    if (pending.length() > 0)
      return false;

    //now check for any matches on the element
    for (int i = 0; i < filters.size(); i++) {
      // Only one match is open at a time, and the first filter in list order that matches wins.
      NamespaceFilter filter = (NamespaceFilter) filters.get(i);

      //then we try to match the element
      boolean matches = filter.matches(element);

      //and if matched, we return true
      if (matches) {
        // Set before shouldSkip runs, so in state 0 the matching start tag is itself forwarded.
        pending.setValue(filter.getValue()); //taken from the filter
        return true;
      }
    }

    //no matches
    return false;
  }


  //shouldSkip
  //This returns flag indicating whether we should skip the current event
  private boolean shouldSkip() {
    if (filters.size() > 0)  {
      switch (state){
        // Other state values forward everything.
        case 0: //skip everything up to the first match
          return pending.length() == 0;

        case 1: //skip within a match
          return pending.length() > 0;

        case 2: //allow everything
          return false;
      }
    }

    //no filters, so no skipping
    return false;
  }


  /**
   * Events must be balanced. An end event with no open element throws at currentElement(). On an
   * end event the tag is forwarded before the match is cleared, so state 0 still sends the closing
   * tag of the match and state 1 still skips it. The scope is popped last.
   */
  @Override
  protected void startElement(int event, String namespace, String local, String qname, String content) {
    if (event == 1) { //element start
      ElementState element = new ElementState();
      contexts.add(element);

      //declare namespaces
      ElementState ctx = currentElement();
      // The element is pushed first, so currentElement() is the new element and lookups see its
      // declarations.
      declareNamespaces(ctx, qname);

      //if the context matches, mark it
      if (runFilters(ctx)) ctx.setMatched(true);

      //don't output until we're past the namespace match
      if (!shouldSkip()) forward(event, namespace, local, qname, content);
    }
    else if (event == 2) { //element end
      //don't output until we're past the namespace match
      if (!shouldSkip()) forward(event, namespace, local, qname, content);

      //if this element started the match, clear the pending match
      if (currentElement().isMatched()) pending.clear();

      //remove the context from the current element list
      contexts.removeElementAt(contexts.size() - 1);
    }
    else {
      //don't output until we're past the namespace match
      if (!shouldSkip()) forward(event, namespace, local, qname, content);
    }
  }
}
