/*
 * Checks the JSON that the ClientInfo and ScreenInfo builders produce, including key order, and
 * that userId is written only when non-empty.
 */
package device.info;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

  /** Job 20: client JSON keeps a non-empty userId only; screen JSON has width/height/dpi. */
  @Test
  public void clientAndScreenJson() throws Exception {
    ClientInfo.Builder client = new ClientInfo.Builder().withId("app").withVersion("1.0").withUserId("");
    assertEquals("{\"id\":\"app\",\"ver\":\"1.0\"}", client.build().toJson().toString());
    // The later empty userId does not replace u1, so the builder ignores an empty value instead of
    // clearing the earlier one.
    client.withUserId("u1").withUserId("");
    assertEquals("{\"id\":\"app\",\"ver\":\"1.0\",\"userId\":\"u1\"}", client.build().toJson().toString());
    ScreenInfo screen = new ScreenInfo.Builder().withWidth(480).withHeight(800).withDpi(240).build();
    assertEquals("{\"width\":480,\"height\":800,\"dpi\":240}", screen.toJson().toString());
  }
}
