// Stand-in for Samsung Knox's EmailPolicy (device service): the object the Samsung modules bind.
package android.app.enterprise;

/**
 * Has no methods in this stub, unlike Knox's EmailPolicy, which carries the e-mail policy calls.
 */
public class EmailPolicy {
}
