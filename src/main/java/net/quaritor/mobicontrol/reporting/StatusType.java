/*
 * Item kinds; StatusReporter prints the constant name at the start of each message.
 */
package net.quaritor.mobicontrol.reporting;

public enum StatusType {
    Exchange
}
