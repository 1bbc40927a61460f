/*
 * Shows albums in a grid with the cover image and a label joining the name and photo count. Covers
 * come either from a bitmap the album already holds or from a link loaded through ImageLoader.
 * setItemHeight stores a shared image height that each cell adopts on rebind, and getCount follows
 * the size of the album list passed in.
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

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater = null;
	private int mItemHeight = 0;
	private ImageLoader imageLoader;
	private ViewGroup.LayoutParams mImageViewLayoutParams;
	private List<Album> _albumData;

	/**
	 * Adaptador vacío: _albumData queda en null, así que solo sirve para setItemHeight antes de
	 * que los álbumes estén cargados.
	 */
	public ImageAdapter(){}

	/**
	 * The album list is kept as passed, so changes to it show after notifyDataSetChanged.
	 */
	public ImageAdapter(Context c, List<Album> albumData){
		mContext = c;
		imageLoader = ImageLoader.getInstance();
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _albumData = albumData; 
        inflater = LayoutInflater.from(mContext);
	}
	
    /**
     * Se actualiza la informacion de altura para cada item.
     */   
    public void setItemHeight(int height) {
        // A repeated height returns early; a new one builds MATCH_PARENT by height params and
        // rebinds all cells.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        notifyDataSetChanged();
    }    
   
    /**
     * Retorna la cantidad de items en el adaptador.
     */  
	@Override
	public int getCount() {
		return _albumData.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; rows read _albumData by position.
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
		
		// No space goes before the count: an album named Viajes with 12 photos reads "Viajes(12)".
		String textToShow = _albumData.get(position).getAlbumName()+ "(" + _albumData.get(position).getPhotosAmount() + ")";
		
		// Los álbumes del dispositivo traen la portada como bitmap; los de las redes, como enlace.
		if (_albumData.get(position).getCoverPhotoBitmap() != null) {
			holder.imageView.setImageBitmap(_albumData.get(position).getCoverPhotoBitmap());
		} else {
			imageLoader.displayImage(_albumData.get(position).getCoverPhotoLink(), holder.imageView);        	
		}
        // With mItemHeight still 0 before setItemHeight, cells whose image has a nonzero height
        // get MATCH_PARENT both ways.
        if (holder.imageView.getLayoutParams().height != mItemHeight) {
        	 holder.imageView.setLayoutParams(mImageViewLayoutParams);
        }        		
    	holder.tvAlbumName.setText(textToShow);     
        
	
		return convertView;
	}
	
	/**
	 * Stored in the cell's tag so recycled cells reuse their views.
	 */
	private class ViewHolder {
        ImageView imageView;
        TextView tvAlbumName;
    }

}
