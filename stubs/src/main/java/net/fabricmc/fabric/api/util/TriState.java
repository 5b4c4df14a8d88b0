// Stand-in for Fabric API's TriState: yes, no, or no opinion.
package net.fabricmc.fabric.api.util;

public enum TriState {
    DEFAULT, TRUE, FALSE
}
