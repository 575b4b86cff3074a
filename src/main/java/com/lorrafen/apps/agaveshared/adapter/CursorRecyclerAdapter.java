/*
 * Feeds a RecyclerView from a Cursor, with adapter position n bound to cursor row n and item ids
 * read from the "_id" column. Observers on the current cursor keep dataValid in step: a data-set
 * change marks rows valid and refreshes the view when autoRequery is on, while invalidation
 * empties the list; content changes go to the onContentChanged hook. swapCursor moves both
 * observers from the old cursor to the new one, and changeCursor also closes the old one. The
 * adapter is also the CursorSource for its CursorFilter, whose published results arrive through
 * changeCursor.
 */
package com.lorrafen.apps.agaveshared.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.lorrafen.apps.agaveshared.adapter.filter.CursorFilter;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
  implements Filterable, CursorFilter.CursorSource {

  private Cursor cursor;
  private Boolean autoRequery;
  private boolean dataValid;
  private int rowIdColumn;
  private CursorContentObserver contentObserver;
  private DataSetObserver dataSetObserver;
  private FilterQueryProvider filterQueryProvider;
  private CursorFilter filter;

  public abstract void bindView(VH holder, Cursor cursor);

  public CursorRecyclerAdapter(Cursor cursor) {
    initCursor(cursor);
  }

  /**
   * The cursor must have an "_id" column, or getColumnIndexOrThrow throws. The observers are built
   * here, and the Handler() inside the content observer needs a Looper on the calling thread.
   */
  void initCursor(Cursor cursor) {
    boolean cursorPresent = (cursor != null);
    this.cursor = cursor;
    this.dataValid = cursorPresent;
    this.rowIdColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
    this.contentObserver = new CursorContentObserver();
    this.dataSetObserver = new CursorDataObserver();

    if (cursorPresent) {
      if (contentObserver != null)
        cursor.registerContentObserver(contentObserver);
      if (dataSetObserver != null)
        cursor.registerDataSetObserver(dataSetObserver);
    }
    this.autoRequery = true;
  }

  @Override
  public void onBindViewHolder(VH holder, int position) {
    // getItemCount reports 0 while data is invalid, so a bind arriving then, or at a position the
    // cursor lacks, throws instead of binding stale rows.
    if(!dataValid) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    if(!cursor.moveToPosition(position)) {
      throw new IllegalStateException("couldn't move cursor to position " + position);
    }
    bindView(holder, cursor);
  }

  @Override
  public int getItemCount() {
    if (dataValid && cursor != null)
      return cursor.getCount();
    return 0;
  }

  /**
   * Returns 0 when there is no valid data or when the position has no row.
   */
  @Override
  public long getItemId(int position) {
    if (dataValid && cursor != null) {
      if (cursor.moveToPosition(position))
        return cursor.getLong(rowIdColumn);
      return 0;
    }
    return 0;
  }

  @Override
  public Cursor getCursor() {
    return cursor;
  }

  @Override
  public void changeCursor(Cursor cursor) {
    Cursor oldCursor = swapCursor(cursor);
    if (oldCursor != null)
      oldCursor.close();
  }

  public Cursor swapCursor(Cursor newCursor) {
    // Passing the current cursor changes nothing and returns null, so changeCursor never closes a
    // cursor that is still in use.
    if (newCursor == cursor)
      return null;

    Cursor oldCursor = cursor;
    if (oldCursor != null) {
      if (contentObserver != null)
        oldCursor.unregisterContentObserver(contentObserver);
      if (dataSetObserver != null)
        oldCursor.unregisterDataSetObserver(dataSetObserver);
    }

    cursor = newCursor;

    if (newCursor != null) {
      if (contentObserver != null)
        newCursor.registerContentObserver(contentObserver);
      if (dataSetObserver != null)
        newCursor.registerDataSetObserver(dataSetObserver);
      rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
      dataValid = true;
      // With autoRequery off, the view is not refreshed for the new cursor, and the caller must
      // notify it.
      if(autoRequery)
        notifyDataSetChanged();
    } else {
      rowIdColumn = -1;
      dataValid = false;
      // getItemCount() is already 0 here, so the view is told that every row is gone.
      notifyDataSetChanged();
    }
    return oldCursor;
  }

  @Override
  public CharSequence convertToString(Cursor cursor) {
    return cursor == null ? "" : cursor.toString();
  }

  @Override
  public Cursor runQuery(CharSequence constraint) {
    if(filterQueryProvider != null)
      return filterQueryProvider.runQuery(constraint);
    Log.d("CURSOR", "NO PROVIDER");
    return cursor;
  }

  @Override
  public Filter getFilter() {
    if(filter == null)
      filter = new CursorFilter(this);
    return filter;
  }

  public void setFilterQueryProvider(FilterQueryProvider filterProvider) {
    filterQueryProvider = filterProvider;
  }

  /**
   * autoRequery is unboxed in if tests, so a null here throws NullPointerException at the next
   * swap or data change.
   */
  public void setAutoRequery(Boolean autoReQuery) {
    this.autoRequery = autoReQuery;
  }

  protected void onContentChanged() { }

  private class CursorContentObserver extends ContentObserver {
    public CursorContentObserver() {
      super(new Handler());
    }

    @Override
    public void onChange(boolean selfChange) {
      onContentChanged();
    }

    @Override
    public boolean deliverSelfNotifications() {
      return true;
    }
  }

  private class CursorDataObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      dataValid = true;
      if(autoRequery) {
        notifyDataSetChanged();
      }
    }

    @Override
    public void onInvalidated() {
      dataValid = false;
      notifyDataSetChanged();
    }
  }
}
