package net.soldavio.textspeaker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Base of the list adapters. Subclasses build their rows themselves from the cursor {@code c},
 * inflating with {@code context}.
 */
public class CursorAdapterBase extends SimpleCursorAdapter {

    protected Context context;
    protected Cursor c;

    public CursorAdapterBase(
        Context context,
        int layout,
        Cursor c,
        String[] from,
        int[] to) {

        super(context, layout, c, from, to);
        this.context = context;
        this.c = c;
    }
}
