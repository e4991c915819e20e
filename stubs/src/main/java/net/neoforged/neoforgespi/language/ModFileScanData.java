/* Stand-in for NeoForge's class scan of a mod file: the annotations found in it. */
package net.neoforged.neoforgespi.language;

import java.lang.annotation.ElementType;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

public final class ModFileScanData {
    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName,
                                 Map<String, Object> annotationData) {}

    private final Set<AnnotationData> annotations = new LinkedHashSet<>();

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }
}
