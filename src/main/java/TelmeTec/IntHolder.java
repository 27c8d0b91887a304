/*
 * Holds one int, set directly or parsed from decimal text by Integer.parseInt, which throws
 * NumberFormatException on bad input.
 */
package TelmeTec;

public class IntHolder {
   int value;

   public IntHolder(int i)  {
      value = i;
   }

   public IntHolder(String s) throws NumberFormatException {
      this.value = IntHolder.parseInt(s);
   }

   public int getValue()  {
      return value;
   }

   public static int parseInt(String s) throws NumberFormatException  {
      return Integer.parseInt(s);
   }

}
