package TelmeTec;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Finds a public method of targetClass by name and argument type names, caching hits per name and
 * signature.
 */
class MethodLookup
{
  //public fields
  public Class targetClass;
  public String fieldName;
  public String typeName;

  //Private
  private Hashtable cache = null;


  //MethodLookup methods

  //Find the method which belong to this class
  public Method findMethod(String methodName, String[] argTypes)
  {
    if (cache == null)
      cache = new Hashtable();

    // A null target returns null before any lookup.
    if (targetClass == null)
      return null;

    // The key holds the name, the count and each type, e.g. "open:2:String:int". A null argTypes
    // throws NullPointerException.
    String key = methodName + ":" + argTypes.length;
    for (int j = 0; j < argTypes.length; j++)
      key += ":" + argTypes[j];

    //check to see if in cache
    if (cache.containsKey(key))
      return (Method)cache.get(key);

    //a method whose parameter count fits is kept in case none matches the types exactly
    Method fallback = null;
    Method[] methods = targetClass.getMethods();
    for (int i = 0; i < methods.length ; i++)
    {
      Method member = methods[i];

      //compare names
      if (member.getName().equals(methodName))
      {
        //get parameter types
        Class[] params = member.getParameterTypes();

        // The fallback is the first method in getMethods order whose parameter count fits. The JDK
        // does not specify that order.
        if ((params.length == argTypes.length) && fallback == null)
          fallback = member;
        if ((params.length == argTypes.length) && typesMatch(params, 0, argTypes))
        {
          //cache it
          cache.put(key, member);

          //return it
          return member;
        }

        //the method may also take a MetadataWriter as an extra first argument
        if ((params.length == argTypes.length + 1) && (params[0].equals(MetadataWriter.class)) && fallback == null)
          fallback = member;
        // Here the first parameter is a MetadataWriter, so the types are compared from index 1.
        if ((params.length == argTypes.length + 1) && (params[0].equals(MetadataWriter.class)) && typesMatch(params, 1, argTypes))
        {
          //cache it
          cache.put(key, member);

          //return it
          return member;
        }
      }
    }

    //no exact type match: the first method with a fitting parameter count
    if (fallback != null)
      cache.put(key, fallback);
    // A miss returns null and is not cached, so the next call scans again.
    return fallback;
  }

  //Check that each parameter type, starting at offset, matches the given type name
  private static boolean typesMatch(Class[] params, int offset, String[] argTypes)
  {
    for (int j = 0; j < argTypes.length; j++)
    {
      Class p = params[j + offset];
      String t = argTypes[j];
      // A type matches by full, simple or canonical name, e.g. "java.lang.String" or "String". For
      // arrays the full name is "[I" and the canonical name is "int[]". Canonical names can be
      // null, hence valueOf.
      if (!p.getName().equals(t) && !p.getSimpleName().equals(t) && !String.valueOf(p.getCanonicalName()).equals(t))
        return false;
    }
    return true;
  }
}
