package aldaza.osp.androidVNC;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// SKELETON: replaced by the VNC work (issue 5)
public class CustomKeyAdapter extends RecyclerView.Adapter<FunctionViewHolder> {
    public CustomKeyAdapter(List<String> list, LayoutInflater inflater, Activity activity, String orientation, VncCanvas canvas, boolean shift) { }
    public void setBool(boolean shift) { }
    @Override public FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    @Override public void onBindViewHolder(FunctionViewHolder holder, int position) { }
    @Override public int getItemCount() { return 0; }
}
