/*
 * Checks that the native AES add-on can be built exactly when the processor advertises AES. It
 * reads the first flags or Features line of /proc/cpuinfo. If the aes token is present it expects
 * version 5.51; otherwise it expects the constructor to fail with a RuntimeException as the cause.
 */
package iaik.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class NativeAESAddonTest {

  @Test
  void constructsOnlyWhereTheProcessorListsAes() throws Exception {
    // The appended space lets a final aes token match " aes ", and the surrounding spaces keep
    // words such as vaes from matching. Without such a line, the empty string yields false.
    boolean aes = Files.readAllLines(Path.of("/proc/cpuinfo")).stream()
        .filter(l -> l.startsWith("flags") || l.startsWith("Features"))
        .findFirst().orElse("").concat(" ").contains(" aes ");
    Constructor<?> c = Class.forName("iaik.security.provider.NativeAESAddon").getDeclaredConstructor();
    c.setAccessible(true);
    if (aes) {
      assertEquals("5.51", c.newInstance().toString());
    } else {
      // Reflection wraps whatever the constructor throws in InvocationTargetException, so the
      // cause is what gets checked.
      InvocationTargetException e = assertThrows(InvocationTargetException.class, c::newInstance);
      assertInstanceOf(RuntimeException.class, e.getCause());
    }
  }
}
