/* Stand-in for the game's (Minecraft) render pipeline: only its name, as nothing is rendered on a GPU. */
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
