/*
 * Binds recent remote entries to list rows, each showing the user name with the remote id in
 * brackets and the remarks below. Taps on a row go to an optional listener, which can be set at
 * any time.
 */
package aldaza.remote;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import aldaza.osp.android.R;

import java.util.ArrayList;

public class RemoteAdapter extends RecyclerView.Adapter<RemoteAdapter.RemoteHolder>
{
    private Activity activity;
    private ArrayList<RemoteItem> list;
    private OnRemoteClickListener listener;

    public RemoteAdapter(Activity activity, ArrayList<RemoteItem> list)
    {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public RemoteHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_item_remote2, viewGroup, false);
        return new RemoteHolder(view);
    }

    @Override
    public void onBindViewHolder(RemoteHolder remoteHolder, int i) {
        final RemoteItem remoteItem = list.get(i);
        // For example, user name bob and remote id 1001 show as bob(1001).
        remoteHolder.userNameId.setText(remoteItem.getUserName() + "(" + remoteItem.getRemoteId() + ")");
        remoteHolder.textremarks.setText(remoteItem.getRemarks());
        remoteHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener field is read at tap time, so one set after binding still takes
                // effect; with none set, taps do nothing.
                if (listener != null) {
                    listener.onItemClick(remoteItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnRemoteClickListener(OnRemoteClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Holds the two text views looked up once per inflated row, so rebinding avoids repeated
     * findViewById calls.
     */
    class RemoteHolder extends RecyclerView.ViewHolder
    {
        private final TextView userNameId;
        private TextView textremarks;
        RemoteHolder(View itemView)
        {
            super(itemView);
            userNameId = itemView.findViewById(R.id.user_name_id);
            textremarks = itemView.findViewById(R.id.textremarks);
        }
    }
}
