package aldaza.osp.androidVNC;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

// SKELETON: replaced by the VNC work (issue 5)
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<FunctionViewHolder> {
    public MyRecyclerViewAdapter(List<Map<String, String>> list, LayoutInflater inflater, VncCanvas canvas) { }
    @Override public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    @Override public void onBindViewHolder(FunctionViewHolder holder, int position) { }
    @Override public int getItemCount() { return 0; }
}
