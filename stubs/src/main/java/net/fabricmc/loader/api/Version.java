// Stand-in for Fabric Loader's Version: a mod version shown as plain text.
package net.fabricmc.loader.api;

public final class Version {
    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }

    @Override
    public String toString() {
        return friendlyString;
    }
}
