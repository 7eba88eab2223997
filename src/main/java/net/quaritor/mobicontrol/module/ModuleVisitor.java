/*
 * A one-method callback: ModuleInspector implements it by logging, and the binder passed in lets
 * an implementation add bindings of its own.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.Binder;
import com.google.inject.Module;

/**
 * Sees each module of a composite, with the composite's binder, before the module is installed.
 */
public interface ModuleVisitor {
    void visit(Module module, Binder binder);
}
