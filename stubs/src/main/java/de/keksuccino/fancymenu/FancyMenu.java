// Stand-in for FancyMenu (the menu customization mod the modpack ships): its options, which keep
// the values set on them.
package de.keksuccino.fancymenu;

public final class FancyMenu {
    private static final Options OPTIONS = new Options();

    private FancyMenu() {}

    public static Options getOptions() { return OPTIONS; }

    public static final class Options {
        public final Option<Boolean> showCustomizationOverlay = new Option<>(true);
        public final Option<Boolean> modpackMode = new Option<>(false);
        public final Option<Boolean> advancedCustomizationMode = new Option<>(false);
        public final Option<Boolean> showDebugOverlay = new Option<>(false);
    }

    public static final class Option<T> {
        private T value;

        Option(T value) { this.value = value; }

        public T getValue() { return value; }

        public void setValue(T value) { this.value = value; }
    }
}
