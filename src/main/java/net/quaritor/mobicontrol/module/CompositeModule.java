/*
 * Gathers modules before the injector is built and hands visitors the composite's own binder, so
 * anything a visitor binds joins the same injector.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Installs its modules in the order they were added, after every visitor has seen each one.
 */
public class CompositeModule extends AbstractModule {
    private final List<ModuleVisitor> visitors;
    private final List<Module> modules = new ArrayList<>();

    public CompositeModule(final List<ModuleVisitor> visitors) {
        this.visitors = visitors;
    }

    public void add(final Module module) {
        modules.add(module);
    }

    public void add(final Collection<? extends Module> moreModules) {
        modules.addAll(moreModules);
    }

    @Override
    protected void configure() {
        for (final Module module : modules) {
            for (final ModuleVisitor visitor : visitors) {
                // Visitors run before install, so their bindings precede the module's own; modules
                // added after configure has run are never installed.
                visitor.visit(module, binder());
            }
            install(module);
        }
    }
}
