/*
 * Immutable client identity built with a builder and serialized to a JSON object with the keys id,
 * ver and userId.
 */
package device.info;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo {
  private final String id;
  private final String version;
  private final String userId;

  private ClientInfo(Builder builder) {
    this.id = builder.id;
    this.version = builder.version;
    this.userId = builder.userId;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject value = new JSONObject();
    value.put("id", id);
    value.put("ver", version);
    // putOpt skips a null value. Because the builder keeps userId null for empty input, the userId
    // key appears only for a non-empty id.
    value.putOpt("userId", userId);
    return value;
  }

  public static class Builder {
    private String id;
    private String version;
    private String userId;

    public Builder withId(String id) {
      this.id = id;
      return this;
    }

    public Builder withUserId(String userId) {
      // Null or empty input is ignored, and any earlier value is kept; for example,
      // withUserId("a").withUserId("") leaves "a".
      if (!TextUtils.isEmpty(userId)) {
        this.userId = userId;
      }
      return this;
    }

    public Builder withVersion(String version) {
      this.version = version;
      return this;
    }

    public ClientInfo build() {
      return new ClientInfo(this);
    }
  }
}
