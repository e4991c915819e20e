/*
 * Boots the client with the neoforge loader on a game directory holding three mod jars built in
 * the test. It checks that the mod starts as it does on Fabric: default config, Share world in the
 * pause menu, and /tunnel opening the account screen when signed out. The jars differ in how they
 * mark the client side: side CLIENT in neoforge.mods.toml, @Mod with dist CLIENT in the class
 * bytes, or neither. InstalledMods.jars is expected to list only the unmarked one. ASM writes the
 * class files, so the annotations are real bytecode without compiling any source.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixrazo.tunnel.Game.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.screens.PauseScreen;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import uk.co.ixrazo.tunnel.Game;

/** Job 2: the mod loads on NeoForge as on Fabric, and client-only mods are told apart there. */
class NeoForgeLoadTest {

    /**
     * One mods entry plus a minecraft dependency, whose side field carries the side under test.
     */
    private static String toml(String id, String side) {
        return "modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + id + "\"\nversion=\"1.0\"\n[[dependencies." + id
                + "]]\nmodId=\"minecraft\"\nside=\"" + side + "\"\n";
    }

    /** A class marked @Mod(id), limited to the client when asked. */
    private static String modClass(String name, String id, boolean clientOnly) {
        // COMPUTE_MAXS makes ASM work out stack and local sizes itself, which is why visitMaxs
        // gets zeros.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        // The true flag makes the annotation visible at run time, so it is kept in the class file.
        AnnotationVisitor mod = writer.visitAnnotation("Lnet/neoforged/fml/common/Mod;", true);
        mod.visit("value", id);
        if (clientOnly) {
            // dist holds the single enum value Dist.CLIENT, which marks the class as client-only.
            AnnotationVisitor dist = mod.visitArray("dist");
            dist.visitEnum(null, "Lnet/neoforged/api/distmarker/Dist;", "CLIENT");
            dist.visitEnd();
        }
        mod.visitEnd();
        // A public no-argument constructor that only calls Object's, enough for a loadable class.
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        writer.visitEnd();
        // ISO-8859-1 maps each byte to one char and back, and modJar writes with the same charset,
        // so the class bytes land in the jar unchanged.
        return new String(writer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void loadsThroughModsTomlAndTheModAnnotation() throws Exception {
        Game.gameDir();
        modJar("side-client.jar", "META-INF/neoforge.mods.toml", toml("sidey", "CLIENT"));
        modJar("client-entry.jar", "META-INF/neoforge.mods.toml", toml("entry", "BOTH"), "x/Entry.class", modClass("x/Entry", "entry", true));
        modJar("common.jar", "META-INF/neoforge.mods.toml", toml("common", "BOTH"), "x/Common.class", modClass("x/Common", "common", false));
        Game.start("neoforge");
        assertTrue(Files.readString(dir.resolve("config/falcon-tunnel.json")).contains("\"gameMode\": \"survival\""));

        play("world Test", "pause");
        screen(PauseScreen.class);
        assertTrue(labels().contains("Share world"));
        play("esc", "/tunnel");
        // No credentials were saved, so /tunnel opens the account screen first.
        screen(AccountScreen.class);

        // Both client-marked jars are left out, whether marked in the toml or in the annotation.
        assertEquals(List.of(dir.resolve("mods/common.jar")), InstalledMods.jars());
        assertEquals("neoforge", InstalledMods.loader());
    }
}
