package TelmeTec;

/** Something values are written into. */
public interface ValueTarget {
}
