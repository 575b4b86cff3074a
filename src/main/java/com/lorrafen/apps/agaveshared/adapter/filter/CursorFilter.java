/*
 * Runs cursor queries for an Android Filter through a CursorSource. performFiltering, which Filter
 * runs off the main thread, asks the source for a cursor and packs it with its row count;
 * publishResults then gives that cursor to the source's changeCursor.
 */
package com.lorrafen.apps.agaveshared.adapter.filter;

import android.database.Cursor;
import android.widget.Filter;

public class CursorFilter extends Filter {
  public interface CursorSource {
    Cursor runQuery(CharSequence constraint);
    Cursor getCursor();
    void changeCursor(Cursor cursor);
    CharSequence convertToString(Cursor cursor);
  }

  /**
   * Set once in the constructor; every query, lookup and cursor change goes through it.
   */
  CursorSource source;

  public CursorFilter(CursorSource defaultSource) {
    this.source = defaultSource;
  }

  @Override
  public CharSequence convertResultToString(Object resultValue) {
    return source.convertToString((Cursor)resultValue);
  }

  @Override
  protected FilterResults performFiltering(CharSequence constraint) {
    Cursor cursor = source.runQuery(constraint);
    FilterResults results = new FilterResults();

    // A null query result becomes a count of 0 with null values.
    if(cursor != null) {
      results.count = cursor.getCount();
      results.values = cursor;

    } else {
      results.count = 0;
      results.values = null;
    }

    return results;
  }

  @Override
  protected void publishResults(CharSequence constraint, FilterResults results) {
    Cursor oldCursor = source.getCursor();

    // The current cursor is skipped, since changeCursor would otherwise close the cursor still in
    // use. A null result (no rows) empties the list.
    if(results.values != oldCursor) {
      source.changeCursor((Cursor) results.values);
    }
  }
}
