// Stand-in for Samsung Knox's Firewall policy (device service): the object the Samsung modules bind.
package com.sec.enterprise.firewall;

public class Firewall {
}
