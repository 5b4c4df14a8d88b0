// Stand-in for MCEF's MCEFRenderer: the texture a browser draws into.
package com.cinemamod.mcef;

public class MCEFRenderer {
    private final int textureId;

    MCEFRenderer(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureID() {
        return textureId;
    }
}
