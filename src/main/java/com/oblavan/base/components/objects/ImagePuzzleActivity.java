package com.oblavan.base.components.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.gamelogic.BagObjectController;
import com.oblavan.base.gamelogic.PuzzlePieceLocation;

import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

/**
 * Jigsaw of a type-13 bag object. The object's image is the board and each child object's image
 * is a piece. A piece is a layer the size of the board, transparent around its part, so its place
 * is centred on the board and unrotated. Pieces not placed before start scattered and turned by a
 * quarter, half or three quarters. A piece follows one finger, two fingers also turn it, and a tap
 * turns it by a quarter. The pieces' places are kept in the controller's puzzlePieces and saved
 * with the circuit progress. The puzzle is done when every piece is in place.
 */
public class ImagePuzzleActivity extends Activity {
	
	/**
	 * Size of the board image, in the coordinates the pieces are placed in.
	 */
	public static int baseBitmapWidth = 0, baseBitmapHeight = 0;
	
	// Handed over by launch, because the controller's object is not reachable from here.
	static BagObjectController puzzleController = null;
	
	Bitmap baseBitmap;
	ArrayList<ImagePuzzlePiece> pieces = new ArrayList<ImagePuzzlePiece>();
	boolean done = false;
	
	public static void launch(BagObjectController controller) {
		puzzleController = controller;
		
		Intent i = new Intent();
		i.setClass(Settings.getInstance().engineActivity, ImagePuzzleActivity.class);
		
		EventLogger.getInstance().addEvent("Start ImagePuzzle");
		
		Settings.getInstance().engineActivity.startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (puzzleController == null) {
			finish();
			return;
		}
		
		Drawable d = puzzleController.getObjectBackground();
		if (d instanceof BitmapDrawable) {
			baseBitmap = ((BitmapDrawable) d).getBitmap();
		}
		else if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
			d.draw(new Canvas(baseBitmap));
		}
		baseBitmapWidth = baseBitmap != null ? baseBitmap.getWidth() : 1000;
		baseBitmapHeight = baseBitmap != null ? baseBitmap.getHeight() : 1000;
		
		for (BagObject child : puzzleController.childObjects) {
			if (child == null || child.asset.length() == 0)
				continue;
			Bitmap b = BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(child.asset).getPath());
			if (b == null)
				continue;
			
			ImagePuzzlePiece piece = new ImagePuzzlePiece(b);
			PuzzlePieceLocation location = null;
			for (PuzzlePieceLocation l : puzzleController.puzzlePieces) {
				if (child.asset.equals(l.url))
					location = l;
			}
			if (location == null) {
				location = new PuzzlePieceLocation();
				location.url = child.asset;
				puzzleController.puzzlePieces.add(location);
				piece.location = location;
				piece.setPositionAndRotation((float) Math.random() * baseBitmapWidth, (float) Math.random() * baseBitmapHeight, 90 * (1 + (int) (Math.random() * 3)));
			}
			else {
				piece.location = location;
				piece.setPositionAndRotation(location.x, location.y, location.rotation);
			}
			pieces.add(piece);
		}
		done = isDone();
		
		setContentView(new BoardView(this));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The pieces write their places into puzzlePieces as they move.
		if (puzzleController != null)
			Settings.getInstance().savePlayedCircuitProgress();
	}
	
	boolean isInPlace(ImagePuzzlePiece piece) {
		float tolerance = Math.max(10, 0.03f * Math.min(baseBitmapWidth, baseBitmapHeight));
		float angle = ((piece.rotation % 360) + 540) % 360 - 180;
		return Math.abs(angle) <= 10
			&& Math.abs(piece.position.x - 0.5f * baseBitmapWidth) <= tolerance
			&& Math.abs(piece.position.y - 0.5f * baseBitmapHeight) <= tolerance;
	}
	
	boolean isDone() {
		for (ImagePuzzlePiece piece : pieces) {
			if (!isInPlace(piece))
				return false;
		}
		return pieces.size() > 0;
	}
	
	/**
	 * A piece close enough to its place snaps into it. The last one shows the end message.
	 */
	void dropped(ImagePuzzlePiece piece) {
		if (isInPlace(piece))
			piece.setPositionAndRotation(0.5f * baseBitmapWidth, 0.5f * baseBitmapHeight, 0);
		if (isDone()) {
			done = true;
			Settings.getInstance().savePlayedCircuitProgress();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("");
			alert.setMessage(Settings.getString("jdp_Bravo"));
			alert.setPositiveButton(Settings.getString("jdp_OK"), null);
			alert.show();
		}
	}
	
	/**
	 * The top piece under the point, where it is not transparent.
	 */
	ImagePuzzlePiece pieceAt(float x, float y) {
		for (int i = pieces.size() - 1; i >= 0; i--) {
			ImagePuzzlePiece piece = pieces.get(i);
			if (piece.hits(x, y)) {
				Matrix inverse = new Matrix();
				piece.matrix.invert(inverse);
				float[] p = {x, y};
				inverse.mapPoints(p);
				int px = Math.min(piece.bitmap.getWidth() - 1, Math.max(0, (int) p[0]));
				int py = Math.min(piece.bitmap.getHeight() - 1, Math.max(0, (int) p[1]));
				if (Color.alpha(piece.bitmap.getPixel(px, py)) > 0)
					return piece;
			}
		}
		return null;
	}
	
	/**
	 * Draws the board and the pieces, fitted to the view, and moves the pieces.
	 */
	class BoardView extends View {
		Matrix toScreen = new Matrix();
		Matrix toBoard = new Matrix();
		ImagePuzzlePiece selected = null;
		boolean moved;
		float downX, downY;
		
		BoardView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float scale = Math.min((float) w / baseBitmapWidth, (float) h / baseBitmapHeight);
			toScreen.setScale(scale, scale);
			toScreen.postTranslate(0.5f * (w - scale * baseBitmapWidth), 0.5f * (h - scale * baseBitmapHeight));
			toScreen.invert(toBoard);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.save();
			canvas.concat(toScreen);
			if (baseBitmap != null)
				canvas.drawBitmap(baseBitmap, 0, 0, null);
			for (ImagePuzzlePiece piece : pieces)
				piece.burn(canvas);
			canvas.restore();
		}
		
		float[] boardPoint(float x, float y) {
			float[] p = {x, y};
			toBoard.mapPoints(p);
			return p;
		}
		
		float[] boardMiddle(MotionEvent e) {
			return boardPoint(0.5f * (e.getX(0) + e.getX(1)), 0.5f * (e.getY(0) + e.getY(1)));
		}
		
		float angle(MotionEvent e) {
			return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (done)
				return false;
			
			int action = e.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				float[] p = boardPoint(e.getX(), e.getY());
				selected = pieceAt(p[0], p[1]);
				if (selected != null) {
					// The touched piece comes on top.
					pieces.remove(selected);
					pieces.add(selected);
					selected.moveStarts(p[0], p[1]);
				}
				moved = false;
				downX = e.getX();
				downY = e.getY();
			}
			else if (selected == null) {
				return true;
			}
			else if (action == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2) {
				moved = true;
				float[] p = boardMiddle(e);
				selected.moveStarts(p[0], p[1]);
				selected.rotationStarts(angle(e));
			}
			else if (action == MotionEvent.ACTION_POINTER_UP && e.getPointerCount() == 2) {
				// The finger left down carries on the move.
				int index = e.getActionIndex() == 0 ? 1 : 0;
				float[] p = boardPoint(e.getX(index), e.getY(index));
				selected.moveStarts(p[0], p[1]);
			}
			else if (action == MotionEvent.ACTION_MOVE) {
				if (e.getPointerCount() >= 2) {
					float[] p = boardMiddle(e);
					selected.moveUpdate(p[0], p[1]);
					selected.rotationUpdate(angle(e));
				}
				else {
					if (Math.hypot(e.getX() - downX, e.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
						moved = true;
					if (moved) {
						float[] p = boardPoint(e.getX(), e.getY());
						selected.moveUpdate(p[0], p[1]);
					}
				}
				invalidate();
			}
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				if (!moved && action == MotionEvent.ACTION_UP)
					selected.setRotation(selected.rotation + 90);
				dropped(selected);
				selected = null;
				invalidate();
			}
			return true;
		}
	}
}
