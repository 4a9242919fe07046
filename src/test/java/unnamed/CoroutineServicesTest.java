/*
 * Checks that CoroutineServices' two loaders each yield exactly one object, an
 * AndroidExceptionPreHandler and an AndroidDispatcherFactory; comparing class lists makes a
 * duplicate or extra entry fail too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import org.junit.Test;

public class CoroutineServicesTest {

  /** Job 19: one Android exception pre-handler and one Android main dispatcher factory. */
  @Test
  public void loadsOneOfEach() {
    assertEquals(List.of(AndroidExceptionPreHandler.class), classes(CoroutineServices.loadExceptionHandlers()));
    assertEquals(List.of(AndroidDispatcherFactory.class), classes(CoroutineServices.loadDispatcherFactories()));
  }

  /**
   * Drains the iterator once, keeping the order in which the loader yields its objects.
   */
  private static List<Class<?>> classes(Iterator<?> it) {
    List<Class<?>> found = new ArrayList<>();
    it.forEachRemaining(o -> found.add(o.getClass()));
    return found;
  }
}
