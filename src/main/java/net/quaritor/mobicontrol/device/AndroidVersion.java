package net.quaritor.mobicontrol.device;

public enum AndroidVersion {
    ICE_CREAM_SANDWICH(14),
    JELLY_BEAN(16);

    private final int version;

    AndroidVersion(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
