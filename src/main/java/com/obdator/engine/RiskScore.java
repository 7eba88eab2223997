/*
 * Holds the device's risk factors as enum constants, each carrying a value, description and band
 * that package code sets and any caller reads. The constants are process-wide singletons, so every
 * setter and getter is synchronized on the constant itself.
 */
package com.obdator.engine;

/**
 * The device's risk factors, each with a value, a description and a band.
 */
public final class RiskScore {

    /**
     * Not instantiable; only the nested enums are used.
     */
    private RiskScore() {
    }

    public enum BandTypeEnum {
        GREEN, YELLOW, RED
    }

    public enum RiskFactorTypeEnum {
        MalwareKeyLogger, MalwareTrojan, MalwareAdware, MalwareSystemMonitor, MalwarePUA, MalwareWorm,
        MalwareRootkit, MalwareSpyware, MalwareUnclassified, ScanUpToDate, OsVersionUpToDate,
        DeviceRooted, HostDebuggable, HostInEmulator, UnknownSources, UsbDebugging;

        private double value;
        /**
         * Starts empty rather than null, so getDescription gives a string before the first
         * setValue.
         */
        private String description = "";
        private BandTypeEnum band;

        /**
         * Value and description are set under one lock, so a reader never sees one updated without
         * the other.
         */
        synchronized void setValue(double value, String description) {
            this.value = value;
            this.description = description;
        }

        synchronized void setBand(BandTypeEnum band) {
            this.band = band;
        }

        public synchronized double getValue() {
            return value;
        }

        public synchronized String getDescription() {
            return description;
        }

        /** @return the band, or null for factors that have none */
        public synchronized BandTypeEnum getBand() {
            return band;
        }
    }
}
