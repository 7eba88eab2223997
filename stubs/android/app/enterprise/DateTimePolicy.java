// Stand-in for Samsung Knox's DateTimePolicy (device service): the object the Samsung modules bind.
package android.app.enterprise;

/**
 * Has no methods in this stub, unlike Knox's DateTimePolicy, which sets and reads the device's
 * date and time.
 */
public class DateTimePolicy {
}
