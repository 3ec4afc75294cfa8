/*
 * Shows an image fetched by URL through the shared Cache. Each setImageURL detaches the previous
 * callback before registering a new one, so a slow earlier download can't overwrite a newer image.
 * The static callback reaches the view only through pThis, which is cleared on replacement or when
 * the view leaves its window, so late results are dropped.
 */
package common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class RemoteCachedImageView extends ImageView {
	private String fURL;

	private OurCallback fCallback;

	/* static nested class: holds no implicit reference to the view */
	private static class OurCallback implements Cache.Callback {
		/* could be null if the caller is detached from its window ! */
		private RemoteCachedImageView pThis;

		OurCallback(RemoteCachedImageView owner) {
			super();
			pThis = owner;
		}

		public void loaded(String url, Bitmap bitmap) {
			if (pThis != null) {
				pThis.setImageBitmap(bitmap);
				pThis.fCallback = null;
			}
		}

		public void failure(String url, Throwable th) {
			if (pThis != null) {
				pThis.fCallback = null;
			}
		}

	}

	public RemoteCachedImageView(Context context) {
		super(context);
	}

	public void setImageURL(String url) {
		if (fCallback != null) {
			fCallback.pThis = null;
			Cache.get().removeCallback(fCallback);
		}
		fURL = url;
		fCallback = new OurCallback(this);
		Cache.get().getImage(fURL, fCallback);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (fCallback != null) {
			fCallback.pThis = null;
			Cache.get().removeCallback(fCallback);
		}
		super.onDetachedFromWindow();
	}

}
