/*
 * Loads the add-on through its non-public no-argument constructor and checks that it reports
 * version 5.0. It then shows that ECCelerateAddon and ECCelerate read and write one shared
 * optimization level.
 */
package iaik.security.ec.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import org.junit.jupiter.api.Test;

class ECCelerateAddonTest {

  @Test
  @SuppressWarnings("deprecation")
  void loadedByNameReportsVersionAndSharesLevel() throws Exception {
    Constructor<?> c = Class.forName("iaik.security.ec.provider.ECCelerateAddon").getDeclaredConstructor();
    c.setAccessible(true);
    assertEquals("5.0", c.newInstance().toString());
    ECCelerateAddon.setOptimizationLevel(OptimizationLevel.SPEED);
    assertEquals(OptimizationLevel.SPEED, ECCelerate.getOptimizationLevel());
    // Ends on BALANCED, the default, so the shared level is not left at SPEED for later tests.
    ECCelerate.setOptimizationLevel(OptimizationLevel.BALANCED);
    assertEquals(OptimizationLevel.BALANCED, ECCelerateAddon.getOptimizationLevel());
  }
}
