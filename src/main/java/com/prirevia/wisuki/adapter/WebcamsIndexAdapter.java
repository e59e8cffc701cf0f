/*
 * Lists a spot's webcams, one row each with a title, type text, distance and preview picture.
 * Previews come from a map the caller supplies, keyed by Webcam. A webcam with no bitmap in the
 * map gets a grey placeholder that is built once and shared by all such rows. A play icon marks
 * webcams that are not static.
 */
package com.prirevia.wisuki.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.Webcam;
import com.prirevia.wisuki.util.Compat;

import java.util.HashMap;

public class WebcamsIndexAdapter extends BaseAdapter {

	private Context mContext;
	private Spot mSpot;
	private Bitmap mDefaultImage;
	/**
	 * Held by reference, so bitmaps the caller adds later appear on the next bind. Lookups depend
	 * on Webcam's equals and hashCode.
	 */
	private HashMap<Webcam, Bitmap> mWebcamImages;

	public WebcamsIndexAdapter(Context c, Spot spot, HashMap<Webcam, Bitmap> webcamImages) {
		mContext = c;
		mSpot = spot;
		mWebcamImages = webcamImages;
	}

	@Override
	public int getCount() {
		return mSpot.getWebcams().size();
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 200 dp at density
	 * 2.0 gives 400.5, which becomes 400.
	 */
	public int getPixelsFromDp(float dps) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		int pixels = (int) (dps * scale + 0.5f);
		return pixels;
	}

	@Override
	public Webcam getItem(int position) {
		return mSpot.getWebcams().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The bitmap spans the
     * display width and is 200 dp high, is made on first need, and is then reused.
     */
    private Bitmap createDefaultImage(){
        if (mDefaultImage == null) {
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int w = size.x;
            int h = getPixelsFromDp(200);
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;

            Bitmap b = Bitmap.createBitmap(w, h, conf);
            Canvas c = new Canvas(b);
            c.drawColor(0xFF888888);

            mDefaultImage = b;
        }
        return mDefaultImage;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when convertView is null.
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			convertView = inf.inflate(R.layout.item_webcam, parent, false);
			holder.webcamImageView = (ImageView) convertView.findViewById(R.id.webcamImageView);
			holder.webcamName = (TextView) convertView.findViewById(R.id.webcamTitle);
			holder.webcamType = (TextView) convertView.findViewById(R.id.webcamType);
			holder.webcamDistance = (TextView) convertView.findViewById(R.id.distanceTextView);
			holder.playImageView = (ImageView) convertView.findViewById(R.id.playIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Webcam wk = getItem(position);

        // INVISIBLE keeps the icon's space, so static and streaming rows line up the same way.
        if (wk.isStaticWebcam()) {
            holder.playImageView.setVisibility(View.INVISIBLE);
        }else{
            holder.playImageView.setVisibility(View.VISIBLE);
        }

		holder.webcamName.setText(wk.getTitle());
		holder.webcamType.setText("Frame streaming");

		// Keeps two decimals. For example, 3.14159 km becomes 314.159, rounds to 314, and divides
		// back to 3.14, shown as "3.14km". A whole value such as 5 shows as "5.0km".
		float distance = Math.round(wk.getDistance() * 100.0) / 100f ;
		String distanceText = distance + "km";
		holder.webcamDistance.setText(distanceText);

		Bitmap bm = mWebcamImages.get(wk);
		if (bm == null) {
            bm = createDefaultImage();
        }

		holder.webcamType.setText(wk.getStringType());

		// The bitmap is set as the view's background, not as its image source, so it is stretched
		// to the view's bounds.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bm);
		Compat.setBackground(holder.webcamImageView, bitmapDrawable);

		return convertView;
	}

	static class ViewHolder {
		public ImageView webcamImageView;
		public TextView webcamName;
		public TextView webcamType;
		public TextView webcamDistance;
		public ImageView playImageView;
	}

}
