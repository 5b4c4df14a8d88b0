// Stand-in for Minecraft's GlStateManager: there is no renderer here, so the call does nothing.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { }
}
