package aldaza.osp.androidVNC;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// SKELETON: replaced by the VNC work (issue 5)
public class FunctionKeyAdapter extends RecyclerView.Adapter<FunctionViewHolder> {
    public FunctionKeyAdapter(List<String> list, LayoutInflater inflater, int type, VncCanvas canvas) { }
    @Override public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    @Override public void onBindViewHolder(FunctionViewHolder holder, int position) { }
    @Override public int getItemCount() { return 0; }
}
