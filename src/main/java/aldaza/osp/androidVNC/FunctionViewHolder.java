/*
 * Holds each list item's label TextView, looked up once so adapters can set key labels without
 * repeated view lookups.
 */
package aldaza.osp.androidVNC;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import aldaza.osp.android.R;

class FunctionViewHolder extends RecyclerView.ViewHolder{
    public TextView textView;
    public FunctionViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.textview);
    }
}
