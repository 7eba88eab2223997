/*
 * Kind of account; AccountPreparer sets a separate created flag for GMAIL.
 */
package net.quaritor.mobicontrol.email.common;

public enum AccountType {
    EXCHANGE,
    GMAIL
}
