/*
 * Declares a supplier of three untyped values: primary, secondary and tertiary.
 */
package TelmeTec;

public interface ValueSource {
   Object getPrimary();

   Object getSecondary();

   Object getTertiary();
}
