// Stand-in for brigadier's Suggestions: the completion texts offered for one argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public int getStart() {
        return start;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
