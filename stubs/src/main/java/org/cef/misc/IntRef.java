// Stand-in for JCEF's IntRef: an int the callee sets.
package org.cef.misc;

public class IntRef {
    private int value;

    public void set(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
