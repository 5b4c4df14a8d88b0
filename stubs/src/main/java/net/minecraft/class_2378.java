// Stand-in for Minecraft's Registry, for the stand-in host.
package net.minecraft;

import java.util.Set;

public interface class_2378<T> {
    Set<class_2960> method_10235();
}
