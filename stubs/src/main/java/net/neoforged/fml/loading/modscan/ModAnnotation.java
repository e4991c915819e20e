/* Stand-in for NeoForge's scanned annotation values. */
package net.neoforged.fml.loading.modscan;

public final class ModAnnotation {
    private ModAnnotation() {}

    /** An enum constant in an annotation, by its type descriptor and name. */
    public record EnumHolder(String desc, String value) {}
}
