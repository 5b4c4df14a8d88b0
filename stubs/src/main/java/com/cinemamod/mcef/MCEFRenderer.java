// Stand-in for MCEF's MCEFRenderer: the texture a browser draws into.
package com.cinemamod.mcef;

public class MCEFRenderer {
    private final int textureId;
    private int drawn;

    MCEFRenderer(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureID() {
        drawn++;
        return textureId;
    }

    /** Host hook: how many times the texture was asked for, to be drawn. */
    public int drawn() {
        return drawn;
    }
}
