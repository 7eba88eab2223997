/*
 * Lets the info readers fill any section object column by column without knowing its type.
 */
package com.obdator.engine.info;

/**
 * Takes the columns of one device information section.
 */
interface InfoSink {
    void setColumn(String columnName, String columnData);
}
