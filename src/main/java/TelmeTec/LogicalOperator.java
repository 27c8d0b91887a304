/*
 * Enumerates Unknown, And and Or, with helpers returning a fresh copy of all values and an
 * exact-name lookup.
 */
package TelmeTec;

public enum LogicalOperator {
   Unknown,
   And,
   Or;

   public static LogicalOperator[] copyValues() {
      return (LogicalOperator[])values().clone();
   }

   public static LogicalOperator fromName(String name) {
      return Enum.valueOf(LogicalOperator.class, name);
   }
}
