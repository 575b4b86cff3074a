/*
 * Shows programs from a cursor. Each row is loaded from the program data source by the id in
 * column 1 and drawn into the content area of the shared node row layout. Folder programs and
 * plain programs get different inner layouts and icon codes. Each row shows a status, last and
 * next run times, and a label. A click plays click feedback and passes the program id to an
 * optional ProgramClickListener, and a row whose program is not found stays empty.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.FavoriteProgramHolder;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;
import com.lorrafen.apps.agaveshared.model.Rule;

public class ProgramRecyclerAdapter extends CursorRecyclerAdapter {
	private String tag = "ProgramRecyclerAdapter";
	private final Context context;
    private final LayoutInflater inflater;
    private final ProgramDataSource programRepo;
    private final IconMapper iconResolver;
    private ProgramClickListener listener;

	public ProgramRecyclerAdapter(final Cursor cursor, final Context context) {
		super(cursor);
		this.context = context;
		// Inflates the inner folder or program layout into each row's content area at bind time.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        programRepo = new ProgramDataSource(this.context);
        iconResolver = new IconMapper(this.context);
	}

	@Override
	public void bindView(final RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
		bindProgramViewHolder((NodeViewHolder) viewHolder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			final int viewType) {
		return (createProgramViewHolder(parent, viewType));
	}

	public NodeViewHolder createProgramViewHolder(final ViewGroup parent,
			final int viewType) {
		// viewType is not used here. The folder or program layout is chosen only when the row is
		// bound.
		final NodeViewHolder holder = new NodeViewHolder(LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.item_node_base, parent, false));
		return (holder);
	}

	public void bindProgramViewHolder(final NodeViewHolder holder, final Cursor cursor) {
		ViewGroup parent = holder.itemView.findViewById(R.id.node_content);
        // Each bind inserts a freshly inflated inner layout at index 0, so without this removal a
        // recycled row would show layouts stacked from earlier rows.
        parent.removeAllViews();

        Rule rule = programRepo.getProgramByFid(cursor.getString(1));
        // When no program matches, the content area stays empty and the row background is not
        // changed.
        if (rule != null) {
          FavoriteProgramHolder item;
          // Folders and plain programs differ only in the inner layout and in the special code
          // given to the icon mapper: 9999 for folders and 9998 otherwise, each with the program
          // id.
          if (rule.getFolder()) {
            parent.addView(inflater.inflate(R.layout.item_program_folder, parent, false), 0);
            item = new FavoriteProgramHolder(holder);
            item.image.setImageResource(iconResolver.getIconForSpecialCode(rule.getId(), 9999));
          } else {
            parent.addView(inflater.inflate(R.layout.item_program, parent, false), 0);
            item = new FavoriteProgramHolder(holder);
            item.image.setImageResource(iconResolver.getIconForSpecialCode(rule.getId(), 9998));
          }

          // Status "true" is shown in dark green, and "false", "not_loaded" and "unknown" in red.
          // Any other value leaves the status view as the freshly inflated layout defines it.
          switch (rule.getStatus()) {
            case "true":
              item.status.setTextColor(ContextCompat.getColor(context, R.color.dark_green));
              item.status.setText(rule.getStatus());
              break;
            case "false":
            case "not_loaded":
            case "unknown":
              item.status.setTextColor(Color.RED);
              item.status.setText(rule.getStatus());
              break;

          }

          // A NullPointerException while formatting is swallowed. If the last run time fails, the
          // next run time is not set either.
          try {
              item.lastRunTime.setText(FileTools.formatTimestamp(rule.getLastRunTime()));
              item.nextRunTime.setText(FileTools.formatTimestamp(rule.getNextRunTime()));
          }catch (NullPointerException e){
          }

          // The anonymous listener below needs a final copy of item. It also captures rule, which
          // must therefore stay effectively final.
          final FavoriteProgramHolder itemHolder = item;
          // The handler goes on the wrapper's itemView and reports the program id, not its label.
          item.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ButtonFeedback.getInstance(context).playClickFeedback(itemHolder.itemView);
              if (listener != null) {
                listener.onProgramClick(rule.getId());
              }
            }
          });

          item.details.setText(rule.getDisplayLabel());

          // Only rows that found a program get this background.
          holder.itemView.setBackgroundResource(R.drawable.item_bg);
        }
    }

    /**
     * Read on each click, so the listener can be set after rows are bound.
     */
    public void setListener(ProgramClickListener listener) {
        this.listener = listener;
    }

    public interface ProgramClickListener{
        void onProgramClick(String programName);
    }
}
