/*
 * Shows albums in a grid, each cell holding a cover image fetched from its link through
 * ImageLoader and the album name beneath. setItemHeight sets a shared image height that cells take
 * on when next bound.
 */
package com.quavavex.imagena.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.beans.Album;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FacebookAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater = null;
	private int mItemHeight = 0;
	ImageLoader imageLoader;
	ViewGroup.LayoutParams mImageViewLayoutParams;
	List<Album> _data;

	public FacebookAdapter(Context c, List<Album> albumData){
		mContext = c;		
		imageLoader = ImageLoader.getInstance();
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _data = albumData; 
        inflater = LayoutInflater.from(mContext);
	}

    /**
     * Se actualiza la informacion de altura para cada item.
     */   
    public void setItemHeight(int height) {
        // A repeated height returns at once; a new one replaces the shared params with
        // MATCH_PARENT width by that height and rebinds.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        notifyDataSetChanged();
    }    
   
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if( convertView == null) {
        	convertView = inflater.inflate(R.layout.grid_view_cell,null);
        	holder = new ViewHolder();
        	holder.imageView = (ImageView)convertView.findViewById(R.id.iv_thumb);
        	holder.tvAlbumName = (TextView) convertView.findViewById(R.id.tv_title);
        	holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
		
		// ImageLoader fetches the cover asynchronously, so the image may appear after the row is
		// returned.
		imageLoader.displayImage(_data.get(position).getCoverPhotoLink(), holder.imageView);        	
        // Cells whose image height differs from mItemHeight take the shared params; before any
        // setItemHeight call that height is 0, so the params are MATCH_PARENT both ways.
        if (holder.imageView.getLayoutParams().height != mItemHeight) {
        	 holder.imageView.setLayoutParams(mImageViewLayoutParams);
        }        		
    	holder.tvAlbumName.setText(_data.get(position).getAlbumName());     
        
	
		return convertView;
	}
	
	/**
	 * Kept as the cell's tag so a recycled cell reuses its image and title views.
	 */
	private class ViewHolder {
        ImageView imageView;
        TextView tvAlbumName;
    }
	

}
