// Stand-in for MCEF's MCEFInitListener: told when the browser engine is up.
package com.cinemamod.mcef.listeners;

@FunctionalInterface
public interface MCEFInitListener {
    void onInit(boolean success);
}
