package com.oblavan.base.components.objects;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Live camera picture. The activity opens the camera and hands it over with setCamera; the preview
 * then runs whenever the surface is shown, at the supported size closest to the view, until
 * destroy() releases the camera.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	public Camera mCamera;

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		startPreview(getWidth(), getHeight());
	}

	/**
	 * Stops the preview and releases the camera.
	 */
	public void destroy() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The size whose width/height ratio is nearest to w/h, the nearest in height among those
	 * within 10 % of it. Null when there is no size or w x h is empty.
	 */
	public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null || w <= 0 || h <= 0) return null;
		double ratio = (double) w / h;
		Camera.Size best = null;
		double bestRatioGap = Double.MAX_VALUE;
		int bestHeightGap = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratioGap = Math.abs((double) size.width / size.height - ratio) / ratio;
			if (ratioGap < 0.1) ratioGap = 0;
			int heightGap = Math.abs(size.height - h);
			if (ratioGap < bestRatioGap || (ratioGap == bestRatioGap && heightGap < bestHeightGap)) {
				best = size;
				bestRatioGap = ratioGap;
				bestHeightGap = heightGap;
			}
		}
		return best;
	}

	/**
	 * (Re)starts the preview on this surface, sized for w x h when the view has a size.
	 */
	private void startPreview(int w, int h) {
		if (mCamera == null) return;
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(getHolder());
			if (w > 0 && h > 0) {
				Camera.Parameters parameters = mCamera.getParameters();
				Camera.Size size = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), w, h);
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					mCamera.setParameters(parameters);
				}
			}
			mCamera.startPreview();
		} catch (Exception e) {
			Log.w("Preview", "cannot start the camera preview", e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		startPreview(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
