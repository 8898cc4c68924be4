/*
 * Hooks into Firebase component registration so that creating a component shows up in Android
 * system traces, labelled with the component's name.
 */
package app.tracing;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component so that creating it runs inside a
 * {@link Trace} section.
 */
public class TraceComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * Opens a trace section named after the component and runs its original factory. The section
     * is closed in finally, so begin and end stay paired even when the factory throws.
     */
    private static Object runTraced(
            final String name,final Component<?> component,final ComponentContainer container) {
        try {
            Trace.beginSection(name);
            return component.getFactory().create(container);
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public List<Component<?>> processRegistrar( final ComponentRegistrar componentsRegistrar) {
        final List<Component<?>> result = new ArrayList<>();
        for (final Component<?> component : componentsRegistrar.getComponents()) {
            final String name = component.getName();
            // Components with a null name are passed through unchanged; the output keeps the
            // registrar's order and count.
            result.add(
                    name == null
                            ? component
                            : ((Component) component).withFactory(container -> runTraced(name,component,container)));
        }
        return result;
    }
}
