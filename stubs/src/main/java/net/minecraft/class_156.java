// Stand-in for Minecraft's Util, for the stand-in host: the operating system, which records the
// links it is asked to open instead of starting a browser.
package net.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class class_156 {
    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    /** Stand-in for Util.OperatingSystem. */
    public static class class_158 {
        private final List<URI> opened = new ArrayList<>();

        public void method_673(URI uri) { opened.add(uri); }

        /** Host hook: the links opened so far, oldest first. */
        public List<URI> opened() { return List.copyOf(opened); }
    }
}
