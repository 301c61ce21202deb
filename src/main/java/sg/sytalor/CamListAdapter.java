package sg.sytalor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LruCache;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import sg.elviLix.R;

/**
 * One row per traffic camera. Downloaded images are cached in memory, keyed by camera ID.
 */
public class CamListAdapter extends ArrayAdapter<TrafficCamera> implements
		GovServices.OnEventListener {
	private final Activity context;
	private TrafficCamera[] camobjects;
	private GovServices govServices;
	private LruCache<String, Bitmap> mMemoryCache;

	public CamListAdapter(Activity context, TrafficCamera[] objects) {
		super(context, R.layout.camimage_listrow, objects);
		this.context = context;
		this.camobjects = objects;

		// governemnt service
		govServices = new GovServices(context, this);

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		// With a 64 MB maximum heap, memClass is 65536 KB, so the cache holds up to 8192 KB of
		// bitmaps.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			// Entries are weighed in kilobytes. A 640x480 ARGB_8888 image has 2560 row bytes and
			// counts as 2560*480/1024 = 1200.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * Every position is its own view type, so convertView is only ever a row built earlier for
	 * that same position. An empty list still has one type, as ListView needs at least one.
	 */
	@Override
	public int getViewTypeCount() {
		return Math.max(1, getCount());
	}

	@Override
	public int getCount() {
		Log.d("TEST", "Size of cameras:" + camobjects.length);
		return camobjects.length;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("TEST", "Setting camera row at postion:" + position);
		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.camimage_listrow, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.txtCameraName = rowView
					.findViewById(R.id.txtCameraName);
			viewHolder.txtTimeFetched = rowView
					.findViewById(R.id.txtTimeFetched);
			viewHolder.imageViewCamera = rowView
					.findViewById(R.id.imageViewCamera);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.txtCameraName.setText(camobjects[position].getCamName());
		String timeFetchedStr = govServices
				.formatLTATrafficCamsDateTime(camobjects[position]
						.getTimeFetched());
		holder.txtTimeFetched.setText(timeFetchedStr);

		// fill image
		Bitmap imgBmp = this.getBitmapFromMemCache(String
				.valueOf(camobjects[position].getTrafficCameraID()));
		// On a miss the image is fetched in the background and the row is left as it is until the
		// download finishes.
		if (imgBmp == null) {
			new DownloadImageTask(holder.imageViewCamera, position).execute(camobjects[position]
					.getImgURL());
		} else{
			holder.imageViewCamera.setImageBitmap(imgBmp);
		}
		
		return rowView;
	}

	static class ViewHolder {
		public TextView txtCameraName;
		public TextView txtTimeFetched;
		public ImageView imageViewCamera;
	}

	private void scaleImageViewFitWidth(ImageView imgView) {
		// get screen dimensions
		int width = this.context.getWindowManager().getDefaultDisplay()
				.getWidth();

		// ImageView Setup
		int imageViewWidth = imgView.getLayoutParams().width;
		int imageViewHeight = imgView.getLayoutParams().height;
		int factor = width / imageViewWidth;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				width, imageViewHeight * factor);
		imgView.setLayoutParams(layoutParams);
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		int rowindex;

		public DownloadImageTask(ImageView bmImage,int rowindex) {
			this.rowindex = rowindex;
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try (InputStream in = new URL(urldisplay).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			// Null when the URL cannot be opened or the data does not decode as an image.
			return bitmap;
		}

		/**
		 * Runs on the UI thread. A null result clears the image and is not cached, so the next
		 * getView for this row downloads again.
		 */
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
			addBitmapToMemoryCache(String.valueOf(camobjects[rowindex].getTrafficCameraID()),result);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/*
	 * caching operations
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		// Add to memory cache as before
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	/*
	 * abstracts methods
	 */

	@Override
	public void onFinishRunningGovService(JSONObject res) {
		// has no effect operations
	}
}
