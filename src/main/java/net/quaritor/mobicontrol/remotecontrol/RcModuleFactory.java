/*
 * An EnumMap from remote-control type to module instance; register overwrites, and get returns
 * null for a type never registered.
 */
package net.quaritor.mobicontrol.remotecontrol;

import com.google.inject.Module;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one remote-control module per type; a later registration replaces an earlier one.
 */
public class RcModuleFactory {
    /**
     * EnumMap rejects null keys, so register(null, module) throws NullPointerException.
     */
    private final Map<RcModuleType, Module> modules = new EnumMap<>(RcModuleType.class);

    public void register(final RcModuleType type, final Module module) {
        modules.put(type, module);
    }

    public Module get(final RcModuleType type) {
        return modules.get(type);
    }
}
