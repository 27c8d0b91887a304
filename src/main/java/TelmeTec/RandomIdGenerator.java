package TelmeTec;

import java.util.UUID;

/**
 * Generates random IDs.
 */
class RandomIdGenerator
{
  /**
   * <p>Generate a random hex-encoded ID.</p>
   *
   * <p>The ID is the hex form of a random UUID's hash code, at most 8 characters long.</p>
   *
   * @return
   *   A random ID string.
   */
  public static String randomHexId()
  {
    // No zero padding, so the length runs from 1 to 8 hex digits. Negative hash codes always give
    // 8.
    return Integer.toHexString(UUID.randomUUID().hashCode());
  }
  
}
