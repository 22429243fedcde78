/*
 * Shows PackageInfoBean rows in a RecyclerView, each with an icon, a name, and a checked or
 * unchecked marker taken from getCheck(). Each bind installs a fresh PackageCheckListener for that
 * row's position, which does the selection work through itemClickListener. The apps list is held
 * by reference, so changes to it only appear after a notify call.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenix.vpnproxy.R;
import com.aldenix.vpnproxy.bean.PackageInfoBean;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    public List<PackageInfoBean> apps;
    public Context context;

    public AppListAdapter(Context context, List<PackageInfoBean> apps) {
        this.apps = apps;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.res_layout_app_item, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * Marked as requiring API 29 (Q). The icon Drawable is set as the icon view's background, not
     * as its image.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        AppViewHolder viewHolder = (AppViewHolder) holder;

        String nm = apps.get(position).getAppName();
        Drawable ico = apps.get(position).getDrawableIcon();
        viewHolder.iconView.setBackground(ico);
        viewHolder.nameView.setText(nm);
        if (apps.get(position).getCheck()) {
            viewHolder.checkView.setBackgroundResource(R.drawable.ic_app_selected);
        } else {
            viewHolder.checkView.setBackgroundResource(R.drawable.ic_app_unselected);
        }
        // A new listener is made on every bind so its stored position matches the row; a row whose
        // position shifts without a rebind keeps its old listener.
        viewHolder.itemView.setOnClickListener(new PackageCheckListener(this, position));
    }

    /**
     * Clicks are ignored while this is null. PackageCheckListener casts it to
     * PackageSelectionCallback, so only that type works here.
     */
    public ItemClickListener itemClickListener;

    public interface ItemClickListener {
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView checkView;
        public ImageView iconView;

        public TextView nameView;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_app_icon);
            checkView = itemView.findViewById(R.id.iv_app_check);
            nameView = itemView.findViewById(R.id.tv_app_name);
        }
    }
}
