/*
 * Supplies ad parameters as a map of string keys and values.
 */
package ad.wrapper;

import java.util.Map;

public interface AdParamsProvider {

    Map<String, String> getParams();
}
