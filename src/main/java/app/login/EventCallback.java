/*
 * Listener that receives an action map, a status map and two boolean flags.
 */
package app.login;

import java.util.Map;

public interface EventCallback {
    void onEvent(Map<String, ? extends Object> action, Map<String, ? extends Object> status, boolean enforePinAllowed, boolean askPermissionForNotificationTypeToEnforceSign);
}
