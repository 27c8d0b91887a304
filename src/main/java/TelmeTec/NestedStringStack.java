/*
 * Keeps an array of tags and a parallel int array of counters, so each pushed tag starts at count
 * zero. Only the top entry's count can be set or incremented. pop only lowers size, leaving the
 * old slot to be overwritten by the next push.
 */
package TelmeTec;

/** Stack of strings, each entry with its own counter. */
class NestedStringStack
{
  private String[] items = new String[16];
  private int[] counts = new int[16];
  private int capacity = 16;
  private int size = 0;
  private int level = 0;
  
  public void push(String tag) {
    // When full, both arrays double together (16 to 32, then 64) and copy their first size
    // entries, so a tag and its counter keep the same index.
    if (this.size == this.capacity) {
      this.capacity *= 2;
      String[] arr = new String[this.capacity];
      System.arraycopy(this.items, 0, arr, 0, this.size);
      this.items = arr;
      
      int[] intArr = new int[this.capacity];
      System.arraycopy(this.counts, 0, intArr, 0, this.size);
      this.counts = intArr;
    }
    
    this.items[this.size] = tag;
    this.counts[this.size] = 0;
    this.size += 1;
  }
  
  public void pop() {
    // There is no empty check, so callers must keep size above 0 before calling pop, peek or the
    // count methods, which would otherwise use index -1.
    this.size -= 1;
  }
  
  public void setLevel(int level) {
    this.level = level;
  }
  public String peek() { return this.items[(this.size - 1)]; }
  
  public void setCount(int value) {
    this.counts[(this.size - 1)] = value;
  }
  public void incrementCount() { this.counts[(this.size - 1)] += 1; }
  
  public int getSize() {
    return this.size;
  }
}
