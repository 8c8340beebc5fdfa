/*
 * Shows participants as rows, each with an icon and a "name (status)" line. The list arrives
 * through setParticipants, which swaps the reference and triggers a full refresh. Until then the
 * adapter reports zero items.
 */
package app.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.ParticipantDescriptor;

public class ParticipantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ParticipantDescriptor> participants;

    public void setParticipants(List<ParticipantDescriptor> participants) {
        this.participants = participants;
        // notifyDataSetChanged rebinds every row, since no finer-grained change is known here.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant,parent, false);
            return new ParticipantViewHolder(view);
        }
        // Only type 0 is produced, because getItemViewType returns 0 for every position; any other
        // type is logged and yields null.
        Log.e("ParticipantAdapter", "unexpected view type");
        return null;
    }

    @Override
    public int getItemCount() {
        return this.participants != null ? this.participants.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == 0) {
            final ParticipantDescriptor item = this.participants.get(position);
            final ParticipantViewHolder peerHolder = (ParticipantViewHolder) holder;

            peerHolder.bind(item);
        } else {
            Log.e("ParticipantAdapter", "unexpected view type");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    private class ParticipantViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ParticipantDescriptor participant;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView)itemView.findViewById(R.id.participant_image);
            name = (TextView)itemView.findViewById(R.id.participant_name);
        }

        public void bind(ParticipantDescriptor peer) {
            this.participant = peer;
            // A participant named N with readable status S is shown as "N (S)".
            this.name.setText(String.format("%s (%s)",  this.participant.getName(), this.participant.getStatusReadable()));

            icon.setImageDrawable(this.participant.icon);
        }
    }
}
