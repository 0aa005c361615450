/*
 * Subclass of the imported base type whose B override always returns null.
 */
package unnamed;

import com.xiaomi.push.e;

public class EmptyPushCommand extends e {
  @Override
  public String B() {
    return null;
  }
}
