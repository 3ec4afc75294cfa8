/*
 * Shows a set of image files in a horizontally scrolling gallery, with a bar inflated from a
 * layout resource along the bottom. Each input string is split on "@": the first part is the file
 * path shown in the gallery, and the whole array is passed to ImageZoomActivity when an item is
 * tapped. For example, "a.jpg@1@2@3@4@5@6" splits into seven parts and opens in map mode.
 */
package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavan.base.Settings;

import common.utils.M;

import java.util.ArrayList;
import java.util.List;

public class ImageZoomGallery extends FrameLayout {
	List<String[]> imageUrls;
	Gallery gallery;
	View bar;
	TextView barLabel;

	public ImageZoomGallery(Context context, List<String> strings) {
		super(context);
		gallery=new Gallery(context);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		// The 50dip top and bottom margins keep the gallery clear of the 50dip bar added at the
		// bottom.
		params.setMargins(M.d(0f), M.d(50f), M.d(0f), M.d(50f));
		gallery.setLayoutParams(params);
		addView(gallery);
		imageUrls=new ArrayList<String[]>();
		for (String imageUrl:strings) {
			String[] imageUrlParams=imageUrl.split("@");
			imageUrls.add(imageUrlParams);
		}
		gallery.setFadingEdgeLength(M.d(50f));
		gallery.setAnimationDuration(100);
		gallery.setCallbackDuringFling(true);
		gallery.setAdapter(new ImageAdapter(getContext()));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The whole split array is passed, so corner coordinates in the string reach the
				// zoom activity.
				ImageZoomActivity.showImage(imageUrls.get(position));
			}
		});
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bar=inflater.inflate(Settings.getLayoutId("jdp_gallerybar"), null);
		barLabel=(TextView) bar.findViewById(Settings.getResourceId("jdp_gallerylabel"));
		
		params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, M.d(50f), Gravity.BOTTOM);
		bar.setLayoutParams(params);
		addView(bar);
	}

	protected class ImageAdapter extends BaseAdapter {
		private Context mContext;
		
		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return imageUrls.size();
		}

		/**
		 * Item and id are both just the position; the data is read from imageUrls by index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new view and decodes the file on every call, ignoring convertView; only the
		 * path before the first "@" is used here.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext,null);
			String imageUrl=imageUrls.get(position)[0];
			imageView.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(imageUrl).getPath()));
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return imageView;
		}
	}
}
