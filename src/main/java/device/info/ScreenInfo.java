/*
 * Holds screen width, height and dpi set through a builder, and writes them as a JSON object under
 * the same three keys.
 */
package device.info;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenInfo {
  private final int width;
  private final int height;
  private final int dpi;

  /**
   * The constructor and toJson are package-private, so only code in device.info can build one
   * directly or serialize it.
   */
  ScreenInfo(Builder builder) {
    width = builder.width;
    height = builder.height;
    dpi = builder.dpi;
  }

  JSONObject toJson() throws JSONException {
    JSONObject value = new JSONObject();
    value.put("width", width);
    value.put("height", height);
    value.put("dpi", dpi);
    return value;
  }

  public static class Builder {
    /**
     * A dimension that is never set stays 0 and is written to JSON as 0.
     */
    private int width;
    private int height;
    private int dpi;

    public Builder withDpi(int dpi) {
      this.dpi = dpi;
      return this;
    }

    public ScreenInfo build() {
      return new ScreenInfo(this);
    }

    public Builder withHeight(int height) {
      this.height = height;
      return this;
    }

    public Builder withWidth(int width) {
      this.width = width;
      return this;
    }
  }
}
