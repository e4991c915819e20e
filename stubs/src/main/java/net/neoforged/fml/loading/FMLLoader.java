/*
 * Stand-in for the NeoForge loader: reads every META-INF/neoforge.mods.toml on the class path and
 * in the jars of gameDir/mods, scans each file's classes with ASM for @Mod, constructs the entry
 * points whose dist includes CLIENT, and posts NeoForge's events on NeoForge.EVENT_BUS when the
 * stand-in game reaches each point.
 */
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.main.ModFiles;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.modscan.ModAnnotation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;
import net.neoforged.neoforgespi.locating.IModFile;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class FMLLoader implements LoaderHooks {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = Type.getDescriptor(Mod.class);

    /**
     * One record serves as the mod, its file info and its file, unlike NeoForge's separate
     * objects; mods from one jar share that jar's scan but each gets its own file object.
     */
    private record ModInfo(String getModId, ArtifactVersion getVersion, List<ModVersion> getDependencies,
                           Path getFilePath, ModFileScanData getScanResult) implements IModInfo, IModFileInfo, IModFile {
        @Override public IModFileInfo getOwningFile() { return this; }
        @Override public IModFile getFile() { return this; }
    }

    private record Dependency(String getModId, IModInfo.DependencySide getSide) implements IModInfo.ModVersion {}

    private FMLLoader() {}

    /** Loads the mods and constructs their client entry points; returns the loaded mod ids. */
    public static List<String> start(Minecraft minecraft, Path gameDir) {
        FMLPaths.setup(gameDir);
        minecraft.setLoader(new FMLLoader());
        List<IModInfo> mods = new ArrayList<>();
        List<String> entryPoints = new ArrayList<>();
        try {
            ClassLoader parent = Thread.currentThread().getContextClassLoader();
            Path modsDir = FMLPaths.MODSDIR.get();
            List<Path> origins = ModFiles.origins(parent, MODS_TOML, modsDir);
            ClassLoader loader = ModFiles.classLoader(origins, modsDir, parent);
            for (Path origin : origins) {
                Path root = ModFiles.root(origin);
                Config toml;
                try (Reader in = Files.newBufferedReader(root.resolve(MODS_TOML))) {
                    toml = new TomlParser().parse(in);
                }
                ModFileScanData scan = scan(root);
                for (Config mod : toml.<List<Config>>get("mods")) {
                    String id = mod.get("modId");
                    List<IModInfo.ModVersion> dependencies = new ArrayList<>();
                    List<Config> declared = toml.get(List.of("dependencies", id));
                    for (Config dependency : declared != null ? declared : List.<Config>of()) {
                        String side = dependency.getOrElse("side", "BOTH");
                        dependencies.add(new Dependency(dependency.get("modId"),
                                IModInfo.DependencySide.valueOf(side.toUpperCase(Locale.ROOT))));
                    }
                    mods.add(new ModInfo(id, new DefaultArtifactVersion(mod.getOrElse("version", "1")), dependencies, origin, scan));
                    for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
                        if (id.equals(annotation.annotationData().get("value")) && forClient(annotation)) {
                            entryPoints.add(annotation.clazz().getClassName());
                        }
                    }
                }
            }
            ModList.set(mods);
            for (String entryPoint : entryPoints) {
                // Only a no-argument constructor is used; NeoForge's mod container can also pass
                // the mod event bus, the container and the side.
                Class.forName(entryPoint, true, loader).getDeclaredConstructor().newInstance();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't construct a mod", e);
        }
        return mods.stream().map(IModInfo::getModId).toList();
    }

    private static boolean forClient(ModFileScanData.AnnotationData annotation) {
        return !(annotation.annotationData().get("dist") instanceof List<?> dists)
                || dists.contains(new ModAnnotation.EnumHolder(Type.getDescriptor(Dist.class), Dist.CLIENT.name()));
    }

    /** Every @Mod on a class under the root, with its values. */
    private static ModFileScanData scan(Path root) throws IOException {
        ModFileScanData data = new ModFileScanData();
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                private Type type;

                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    type = Type.getObjectType(name);
                }

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Only @Mod on classes is recorded; NeoForge's scan records every annotation
                    // on classes, fields and methods.
                    if (!descriptor.equals(MOD_DESC)) return null;
                    Map<String, Object> values = new HashMap<>();
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            values.put(name, value);
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            List<Object> list = new ArrayList<>();
                            values.put(name, list);
                            // Arrays keep only enum elements; other element kinds are dropped,
                            // unlike NeoForge's scan, which keeps any array value.
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String unused, String desc, String value) {
                                    list.add(new ModAnnotation.EnumHolder(desc, value));
                                }
                            };
                        }

                        @Override
                        public void visitEnd() {
                            data.getAnnotations().add(new ModFileScanData.AnnotationData(
                                    Type.getType(descriptor), ElementType.TYPE, type, type.getClassName(), values));
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return data;
    }

    @Override
    public void clientTick(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void screenInit(Screen screen) {
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerClientCommands(CommandDispatcher<Object> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent((CommandDispatcher) dispatcher));
    }

    @Override
    public void serverTick(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }
}
