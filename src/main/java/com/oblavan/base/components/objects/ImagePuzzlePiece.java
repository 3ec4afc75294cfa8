/*
 * Holds one puzzle piece bitmap with a position and a rotation in degrees, and keeps a Matrix that
 * draws the bitmap centred on that position and rotated about it. Drags and rotations are
 * relative: moveStarts and rotationStarts record the starting state, and the update calls add the
 * finger's offset from it. Every setter copies integer values into the attached location, if there
 * is one, and rebuilds the matrix, so burn always draws the latest state. hits undoes the rotation
 * about the centre so it can test a point against the unrotated bounds.
 */
package com.oblavan.base.components.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.oblavan.base.Settings;
import com.oblavan.base.gamelogic.PuzzlePieceLocation;

class ImagePuzzlePiece {

	Bitmap bitmap;
	PointF position;
	float rotation;
	Matrix matrix;
	
	private PointF moveFirstPosition;
	private PointF moveFirstTap;
	private float rotationFirstAngle;
	private float rotationFirstRotation;
	
	public PuzzlePieceLocation location;
	
	public ImagePuzzlePiece(String imageUrl) {
		bitmap = BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(imageUrl).getPath());
		// New pieces start centred on the base bitmap with no rotation; location is still null
		// here, so nothing is written to it.
		setPositionAndRotation((int)(0.5f * ImagePuzzleActivity.baseBitmapWidth), (int)(0.5f * ImagePuzzleActivity.baseBitmapHeight), 0);
	}
	
	public ImagePuzzlePiece(Bitmap imageBitmap) {
		bitmap = imageBitmap;
		setPositionAndRotation((int)(0.5f * ImagePuzzleActivity.baseBitmapWidth), (int)(0.5f * ImagePuzzleActivity.baseBitmapHeight), 0);
	}
	
	/**
	 * Order matters: the bitmap centre is moved to the origin first, so the rotation turns the
	 * bitmap about its own centre, and only then is it moved to position.
	 */
	private void updateMatrix() {
		matrix = new Matrix();
		matrix.preTranslate(-0.5f * bitmap.getWidth(), -0.5f * bitmap.getHeight());
		matrix.postRotate(rotation);
		matrix.postTranslate(position.x, position.y);
	}
	
	public void moveStarts(float x, float y) {
		moveFirstTap = new PointF(x, y);
		// Storing the reference is enough because every setter replaces position with a new PointF
		// instead of changing it.
		moveFirstPosition = position;
	}
	
	public void rotationUpdate(float angle) {
		// Example: the gesture starts at 30° with the piece at 10°; the angle reaches 75°, so the
		// rotation becomes 10 + 75 − 30 = 55°.
		setRotation(rotationFirstRotation + angle - rotationFirstAngle);
	}
	
	public void rotationStarts(float angle) {
		rotationFirstAngle = angle;
		rotationFirstRotation = rotation;
	}
	
	public void moveUpdate(float x, float y) {
		// moveStarts must come first; otherwise moveFirstPosition and moveFirstTap are still null.
		setPosition(moveFirstPosition.x + x - moveFirstTap.x, moveFirstPosition.y + y - moveFirstTap.y);
	}
	
	/*
	localX = cos(-rotation * PI / 180)*(worldX - centerX) - sin(-rotation * PI / 180)*(worldY - centerY) + centerX
	localY = sin(-rotation * PI / 180)*(worldX - centerX) + cos(-rotation * PI / 180)*(worldY - centerY) + centerY
	 */
	public boolean hits(float x, float y) {
		// Example: rotation 90, centre (100,100), tap (100,150); theta is −90°, so the point maps
		// to (150,100). That lies inside a bitmap 120 wide and 40 high, although the raw tap falls
		// outside the unrotated box.
		double theta = -rotation * Math.PI / 180.0;
		double newX = position.x + ((double)(x - position.x)) * Math.cos(theta) - ((double)(y - position.y)) * Math.sin(theta);
		double newY = position.y + ((double)(x - position.x)) * Math.sin(theta) + ((double)(y - position.y)) * Math.cos(theta);

		return newX >= position.x - 0.5f * bitmap.getWidth() &&
			   newX <= position.x + 0.5f * bitmap.getWidth() &&
			   newY >= position.y - 0.5f * bitmap.getHeight() &&
			   newY <= position.y + 0.5f * bitmap.getHeight();
	}

	public void setPosition(float x, float y) {
		position = new PointF(x, y); 
		if (location != null) {
			location.x = (int)x;
			location.y = (int)y;
		}
		updateMatrix();
	}
	
	public void setRotation(float r) {
		rotation = r;
		if (location != null) {
			location.rotation = (int)r;
		}
		updateMatrix();
	}
	
	public void setPositionAndRotation(float x, float y, float r) {
		position = new PointF(x, y);
		rotation = r;
		if (location != null) {
			location.x = (int)x;
			location.y = (int)y;
			location.rotation = (int)r;
		}
		updateMatrix();
	}
	
	public void burn(Canvas canvas) {
		canvas.drawBitmap(bitmap, matrix, null);
	}
}
