/*
 * A stream decryptor whose no-argument constructor passes a null StreamHandler to the base.
 */
package TelmeTec;

public class DefaultHandler2 extends BaseStreamDecryptor
{
  public DefaultHandler2() 
  {
    this (null);
  }

  public DefaultHandler2 (StreamHandler handler)
  {
    super (handler);
  }
}
