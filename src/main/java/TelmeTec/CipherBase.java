/*
 * Package-private class with an empty body, so everything it offers comes from AbstractCipher.
 */
package TelmeTec;

class CipherBase extends AbstractCipher
{
  
}
