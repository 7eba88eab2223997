/*
 * Logs one info line for each module it is handed, built by reflection from the module class's
 * annotations; it binds nothing and ignores the binder argument.
 */
package net.quaritor.mobicontrol.module;

import android.util.Log;

import com.google.inject.Binder;
import com.google.inject.Module;

/**
 * Logs each module that is installed, with its feature and marks.
 */
public class ModuleInspector implements ModuleVisitor {
    @Override
    public void visit(final Module module, final Binder binder) {
        final Class<?> type = module.getClass();
        final FeatureModule feature = type.getAnnotation(FeatureModule.class);
        final EagerBinding eager = type.getAnnotation(EagerBinding.class);
        // An absent part becomes an empty string, so a class with FeatureModule("wifi") and
        // ScriptModuleAnnotation logs its class name followed by " feature=wifi script"; the eager
        // tag needs the annotation's value to be true.
        Log.i("soti", String.format("[ModuleInspector][visit] - installing %s%s%s%s%s", type.getName(),
                feature == null ? "" : " feature=" + feature.value(),
                eager != null && eager.value() ? " eager" : "",
                type.isAnnotationPresent(MarkedModule.class) ? " marked" : "",
                type.isAnnotationPresent(ScriptModuleAnnotation.class) ? " script" : ""));
    }
}
