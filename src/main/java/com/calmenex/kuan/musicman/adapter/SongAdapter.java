/*
 * Binds each Song in the list to a row inflated from the given layout, showing its title and
 * artist and, when the isLoadItemPicture setting is on, asking the row's MyImageView to fetch a
 * cover from the network. Rows are recycled through convertView, and a ViewHolder tag caches the
 * three child views so they are looked up only when a row is first inflated.
 */
package com.calmenex.kuan.musicman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calmenex.kuan.musicman.R;
import com.calmenex.kuan.musicman.model.Song;
import com.calmenex.kuan.musicman.utils.MyImageView;
import com.calmenex.kuan.musicman.utils.PreferenceUtils;

import java.util.List;

public class SongAdapter extends ArrayAdapter<Song> {

    private int layoutRes;//布局id
    /**
     * Same list handed to ArrayAdapter; getView reads the picture id from it by position.
     */
    private List<Song> items;

    public SongAdapter(Context context, int layoutId, List<Song> itemList) {
        super(context,layoutId,itemList);
        layoutRes = layoutId;
        items = itemList;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {//获取数据源并映射到布局上
        Song item = getItem(position);//获取实例
        View view;
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle; the layout must contain item_name,
        // item_artist and a MyImageView item_cover, or the holder fields stay null.
        if (convertView == null){
            view = LayoutInflater.from(getContext()).inflate(layoutRes,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.title = view.findViewById(R.id.item_name);
            viewHolder.artist = view.findViewById(R.id.item_artist);
            viewHolder.cover = view.findViewById(R.id.item_cover);
            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.title.setText(item.getTitle());//将item里面的文本资源映射到布局上
        viewHolder.artist.setText(item.getArtist());

        // When the setting is off, the cover view is left as it was.
        if (PreferenceUtils.getBoolean("Set", "isLoadItemPicture", true)) {//判断用户是否开启项目图片
            viewHolder.cover.setImageURL("https://y.gtimg.cn/music/photo_new/T002R300x300M000" + items.get(position).getPictureId() + ".jpg");//歌曲图片API
        }
        return view;
    }

    class ViewHolder {//复用
        TextView title;
        TextView artist;
        MyImageView cover;
    }

}
