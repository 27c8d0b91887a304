package TelmeTec;

import java.lang.reflect.Method;
import java.util.Hashtable;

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

    if (targetClass == null)
      return null;

    String key = methodName + ":" + argTypes.length;

    //check to see if in cache
    if (cache.containsKey(key))
      return (Method)cache.get(key);

    Method[] methods = targetClass.getMethods();
    for (int i = 0; i < methods.length ; i++)
    {
      Method member = methods[i];

      //compare names
      if (member.getName().equals(methodName))
      {
        //get parameter types
        Class[] params = member.getParameterTypes();

        if (params.length == argTypes.length)
        {
          //cache it
          cache.put(key, member);

          //return it
          return member;
        }

        //the method may also take a MetadataWriter as an extra first argument
        if ((params.length == argTypes.length + 1) && (params[0].equals(MetadataWriter.class)))
        {
          //cache it
          cache.put(key, member);

          //return it
          return member;
        }
      }
    }

    //return null
    return null;
  }
}
