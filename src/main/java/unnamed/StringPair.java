/*
 * Holds a key string and a value string, both public and unset.
 */
package unnamed;

public final class StringPair {
   public String key;
   public String value;
}
