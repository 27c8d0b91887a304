/*
 * Holds an integer column position with a visibility flag that starts false.
 */
package TelmeTec;

class ColumnPosition {
  int position;

  boolean visible = false;

  ColumnPosition(int position) {
    this.position = position;
  }

}
