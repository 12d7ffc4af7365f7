package com.mitedor.app;

import java.util.ArrayList;
import java.util.List;

/** Survey History — an in-memory log of what was computed and entered, newest first. */
public final class History {

    public static final class Entry {
        public final String title;
        public final String meta;   // value text
        public final String time;
        public final String kind;   // Bearing / Area / Traverse / Calc
        public final String day;    // e.g. "Today"

        Entry(String title, String meta, String time, String kind, String day) {
            this.title = title; this.meta = meta; this.time = time; this.kind = kind; this.day = day;
        }
    }

    public static final String BEARING = "Bearing", AREA = "Area", TRAVERSE = "Traverse", CALC = "Calc";

    /**
     * One static list for the whole process, held only in memory, so it starts empty after a
     * restart.
     */
    private static final List<Entry> items = new ArrayList<>();

    /** newest first */
    public static List<Entry> items() { return items; }

    /**
     * Inserting at index 0 is what keeps the list newest first.
     */
    public static void add(Entry e) { items.add(0, e); }

    /** Factory for an entry dated "Today". */
    public static Entry make(String title, String meta, String time, String kind) {
        return new Entry(title, meta, time, kind, "Today");
    }

    /** Remove every entry of the given day, leaving other days intact. */
    public static void clearDay(String day) {
        // Walks backwards so a removal never shifts an index still to be visited.
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i).day.equals(day)) items.remove(i);
    }
}
