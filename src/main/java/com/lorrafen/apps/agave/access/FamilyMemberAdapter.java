/*
 * Shows family members held in a JSONArray in a RecyclerView. Each row is inflated from the
 * supplied layout and bound by turning the array entry at its position into a MemberInfo, then
 * shows the member's name plus active and enabled text. Taps and long presses on a row go to an
 * optional MemberActionListener, which receives the MemberInfo built for that binding. The array
 * is read at bind time, and a null array counts as empty.
 */
package com.lorrafen.apps.agave.access;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.family.MemberInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberAdapter extends RecyclerView.Adapter  implements Filterable {
    private static String TAG = "FamilyMemberRecyclerAdapter";
    private final int itemLayoutResId;
    private final Context context;
    private final JSONArray members;

    /**
     * Optional. While it is null, taps do nothing and long presses are not consumed.
     */
    private MemberActionListener listener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public FamilyMemberAdapter(Context context, JSONArray members, int itemLayoutResId) {
        this.members = members;
        this.itemLayoutResId = itemLayoutResId;
        this.context = context;
    }

    public void setMemberActionListener(MemberActionListener listener) {
        this.listener = listener;
    }

    /**
     * Called by onCreateViewHolder. The viewType is not used because every row uses the same
     * layout.
     */
    public FamilyMemberViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutResId, parent, false);
        return new FamilyMemberViewHolder(view);
    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates FamilyMemberViewHolder
        // instances.
        bindHolder((FamilyMemberViewHolder) holder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /**
     * Builds a new MemberInfo from the JSON entry on every bind, so the listeners receive the
     * member as it stood when the row was bound.
     */
    public void bindHolder(FamilyMemberViewHolder holder, int position) {
        try {
            JSONObject jobj = members.getJSONObject(position);
            MemberInfo member = new MemberInfo(jobj);
            holder.name.setText(member.memberName);

            // setOnClickListener replaces any earlier listener, so a recycled row reports the
            // member it now shows, not the one it held before.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMemberClick(member);
                    }
                }
            });

            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Returning true only when a listener exists consumes the long press;
                    // returning false lets the view continue its normal handling.
                    if (listener != null) {
                        listener.onMemberLongClick(member);
                        return true;
                    }

                    return false;
                }
            });
            holder.activeStatus.setText(member.active?"Active":"Inactive");
            holder.enabledStatus.setText(member.enabled?"Enabled":"Disabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array yields zero rows.
        int count =0;
        if( members!=null) {
            count=members.length();
        }
        return count;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Row interaction callback; both methods receive the MemberInfo built in bindHolder.
     */
    public interface MemberActionListener {
        void onMemberClick(MemberInfo info);
        void onMemberLongClick(MemberInfo info);
    }


    /**
     * Caches the row root and its three text views so binding skips repeated lookups. The root is
     * the target for both click listeners.
     */
    public static class FamilyMemberViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final TextView name;
        final TextView activeStatus;
        final TextView enabledStatus;


        public FamilyMemberViewHolder(View itemView) {
            super(itemView);
            root=itemView;
            name = itemView.findViewById(R.id.familymember_name);
            activeStatus = itemView.findViewById(R.id.family_active_status);
            enabledStatus = itemView.findViewById(R.id.family_enabled_status);
        }


    }
}
