/*
 * Feeds an ExpandableListView with countries as groups and their cities as children, both read
 * from the ServerListModel list. Group rows show the country name, a circle-cropped flag loaded
 * through Glide, and an arrow and background that follow the expanded state. Child rows show the
 * city, its flag, a check when it matches the selection in AppConfig, and a signal icon banded by
 * ping. Both row types reuse recycled views through a holder kept in the view's tag, so every
 * field that varies is set again on each call.
 */
package app.ui.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.AppConfig;

import com.aldenix.vpnproxy.R;
import com.bumptech.glide.Glide;
import com.aldenix.vpnproxy.bean.ServerListModel;

import java.util.ArrayList;

public class ServerListAdapter extends BaseExpandableListAdapter {

        /**
         * Held by reference and read on every callback, so after changing it notifyDataSetChanged
         * must be called.
         */
        public ArrayList<ServerListModel> list;
    /**
     * Used as the inflater context and as the Glide request scope, so flag loads follow this
     * activity's lifecycle.
     */
    public Activity activity;
        public ServerListAdapter(ArrayList<ServerListModel> list,Activity activity) {
            this.list = list;
            this.activity = activity;
        }

        //获取某个父项的某个子项
        @Override
        public Object getChild(int parentPos, int childPos) {
            return list.get(parentPos).getCityList().get(childPos);
        }

        //获取子项的ID
        @Override
        public long getChildId(int parentPos, int childPos) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPos;
        }

        //获取子项的视图
        @Override
        public View getChildView(int parentPos, int childPos, boolean isFinalChild, View contentView, ViewGroup viewGroup) {
            ServerChildViewHolder vh;

            // 判断View缓存是否存在,做listview优化
            if (contentView == null) {
                //设置view
                contentView = LayoutInflater.from(activity).inflate(R.layout.res_layout_server_item_child,viewGroup,false);

                vh = new ServerChildViewHolder();

                // 设置
                vh.cityNameView = contentView.findViewById(R.id.tv_city_name);
                vh.checkIcon = contentView.findViewById(R.id.iv_server_check);
                vh.signalIcon = contentView.findViewById(R.id.iv_server_signal);
                vh.flagIcon = contentView.findViewById(R.id.iv_flag);

                // 用ViewHolder存放控件
                contentView.setTag(vh);
            } else {
                //获取view
                vh = (ServerChildViewHolder) contentView.getTag();
            }
            // The last child of a group gets a different background from the children above it;
            // both branches set it because a recycled view may carry either one.
            if (isFinalChild){
                contentView.setBackgroundResource(R.drawable.shape_child_bottom);
            }else {
                contentView.setBackgroundResource(R.drawable.shape_child_middle);
            }
            String city = list.get(parentPos).getCityList().get(childPos).getCity();
            double ping = list.get(parentPos).getCityList().get(childPos).getPing();
            String country = list.get(parentPos).getCountryName();
            int resId = list.get(parentPos).getCityList().get(childPos).getFlag();
            //设置数据
            vh.cityNameView.setText(city);
            // The child's flag is set directly as a background, while the group row loads its flag
            // through Glide.
            vh.flagIcon.setBackgroundResource(resId);
            //icon
            if (AppConfig.nationName.equals(country)&&(AppConfig.line.equals(city))){
                // Checked only when both country and city match AppConfig, so the same city name
                // under another country stays unchecked. AppConfig.nationName and AppConfig.line
                // must be non-null for these equals calls.
                vh.checkIcon.setBackgroundResource(R.drawable.ic_selected);
            }else {
                vh.checkIcon.setBackgroundResource(R.drawable.ic_unselected);
            }

            // Visibility is reset on each bind. For example, a ping of 450 fails the first test
            // and falls in (300, 600], so the medium icon shows.
            vh.signalIcon.setVisibility(View.VISIBLE);
            // Bands: (0,300] good, (300,600] medium, (600,900] less. A ping of 0 or below, or
            // above 900, clears the image a recycled row had.
            if (ping > 0 && ping <= 300){
                //ping值<=300ms,显示满格
                vh.signalIcon.setImageResource(R.drawable.ic_server_good);
            }else if (ping > 300 && ping <= 600){
                //ping值>300 && <=600,显示中等
                vh.signalIcon.setImageResource(R.drawable.ic_server_medium);
            }else if (ping > 600 && ping <= 900){
                //ping值>600 && <=900,显示最小
                vh.signalIcon.setImageResource(R.drawable.ic_server_less);
            } else {
                vh.signalIcon.setImageDrawable(null);
            }

            return contentView;
        }

        //获取子项的数量
        @Override
        public int getChildrenCount(int parentPos) {
            // getCityList() must be non-null for every group, since each child callback indexes
            // into it.
            return list.get(parentPos).getCityList().size();
        }

        //获取某个父项
        @Override
        public Object getGroup(int parentPos) {
            return list.get(parentPos);
        }

        //获取父项的数量
        @Override
        public int getGroupCount() {
            return list.size();
        }

        //获取父项的ID
        @Override
        public long getGroupId(int i) {
            return i;
        }

        //获取父项的视图
        @Override
        public View getGroupView(int parentPos, boolean isExpanded, View contentView, ViewGroup viewGroup) {
            ServerGroupViewHolder vh;

            // 判断View缓存是否存在,做listview优化
            if (contentView == null) {
                //设置view
                contentView = LayoutInflater.from(activity).inflate(R.layout.res_layout_server_item_group,viewGroup,false);

                vh = new ServerGroupViewHolder();

                // 设置
                vh.countryNameView = contentView.findViewById(R.id.tv_country_name);
                vh.flagIcon = contentView.findViewById(R.id.iv_flag);
                //箭头
                vh.arrowIcon = contentView.findViewById(R.id.iv_select_arrow);
                vh.container = contentView.findViewById(R.id.rl_group);
                // 用ViewHolder存放控件
                contentView.setTag(vh);
            } else {
                //获取view
                vh = (ServerGroupViewHolder) contentView.getTag();
            }

            //展开区域设置背景
            if(isExpanded){
                // Set in both branches, like the arrow below, so a recycled group row never keeps
                // another group's state.
                vh.container.setBackgroundResource(R.drawable.shape_group_top);
            }else {
                vh.container.setBackgroundResource(R.drawable.shape_group_whole);
            }
            //箭头切换
            if (isExpanded){
                vh.arrowIcon.setBackgroundResource(R.drawable.ic_arrow_down);
            }else {
                vh.arrowIcon.setBackgroundResource(R.drawable.ic_arrow_up);
            }
            String country = list.get(parentPos).getCountryName();
            // A drawable resource id. Glide cancels any earlier load into the same recycled
            // ImageView before starting this one.
            int resId = list.get(parentPos).getFlag();

            //设置数据
            vh.countryNameView.setText(country);

            // Glide: load the flag resource with a circular crop
            Glide.with(activity).load(resId).circleCrop().into(vh.flagIcon);
            return contentView;
        }

        /**
         * Holders are created once per inflated row and stored with setTag, so findViewById runs
         * only when a row is first made.
         */
        public static class ServerChildViewHolder{
            public TextView cityNameView;
            public ImageView checkIcon , signalIcon,flagIcon;
        }
        public static class ServerGroupViewHolder{
            public TextView countryNameView;
            public ImageView flagIcon,arrowIcon;
            public RelativeLayout container;
        }

        //子项是否可选中
        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Returning true lets ExpandableListView report clicks on child rows.
            return true;
        }

        //组和子元素是否持有稳定的ID,也就是底层数据的改变会不会影响到它们
        @Override
        public boolean hasStableIds() {
            return false;
        }

}
