/*
 * Builds bitmaps by composing smaller images. getReassembledImageUrl paints a list of
 * JSON-described overlays onto a circuit asset, saves the result as a PNG under the circuit's file
 * area, and returns its relative path. buildHorizontalImageWithHeight makes a strip from a tiled
 * middle image with optional left and right end caps. The nav bar, list cell and circuit cell
 * getters pick those three images from the circuit or from app resources and feed them to it.
 * Images built without a circuit are cached in the singleton's default fields and returned on
 * later circuit-less calls; images for a circuit are rebuilt on every call.
 */
package com.oblavan.base.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;

import common.utils.MeasureUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReassembledImageFactory {
	
	/**
	 * Single shared instance that owns the default-image caches.
	 */
	private static final ReassembledImageFactory INSTANCE = new ReassembledImageFactory();
	
	public static ReassembledImageFactory getInstance() { return INSTANCE; }
	
	/**
	 * Cached circuit-less results of the three getters. Each is filled on its first non-null build
	 * and never cleared here.
	 */
	protected Bitmap defaultNavBarBackgroundImage;
	protected Bitmap defaultListCellBackgroundImage;
	protected Bitmap defaultListCircuitCellBackgroundImage;
	
	/**
	 * object.html must hold a JSON array of overlays. Each has a rect of fractional corners tlx,
	 * tly, brx, bry, and either an imgsrc file name or an imgparam naming a user parameter whose
	 * value is the file name. Any failure is printed, and the same relative url is returned
	 * whether or not a file was written.
	 */
	public static String getReassembledImageUrl(BagObject object) {
		
		String url = "JDPreassembledimages/imageobject" + object.ID + ".png";
			
		try
		{
			JSONArray overlays = new JSONArray(object.html);

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			
			Bitmap immutableBitmap = BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(object.circuit, object.asset).getPath(), bmOptions);
			// decodeFile gives an immutable bitmap, which a Canvas cannot draw into, so a mutable
			// ARGB_8888 copy is made and the decoded original is released.
			Bitmap bitmap = immutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
			immutableBitmap.recycle();
			
			Canvas canvas = new Canvas(bitmap);
			
			for (int i = 0; i < overlays.length(); i++)
			{
				JSONObject jsonObject = overlays.getJSONObject(i);
				
				JSONObject rect = jsonObject.getJSONObject("rect");
				double tlx = rect.getDouble("tlx");
				double tly = rect.getDouble("tly");
				double brx = rect.getDouble("brx");
				double bry = rect.getDouble("bry");
				
				
				
				// Takes the smaller value of each coordinate pair, so a rect whose corners are
				// given in either order still anchors at its real top-left.
				double newTopLeftX = tlx;
				if (newTopLeftX > brx)
					newTopLeftX = brx;
				double newTopLeftY = tly;
				if (newTopLeftY > bry)
					newTopLeftY = bry;
				
				Bitmap overlayBitmap;
				
				// The null fallback means imgParam is null only when imgparam is absent, which
				// selects the fixed imgsrc path.
				String imgParam = jsonObject.optString("imgparam", null);
				if (imgParam == null)
				{
					overlayBitmap = BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(object.circuit, jsonObject.getString("imgsrc")).getPath(), bmOptions);
				}
				else
				{
					String imgSrc = object.circuit.controller.getUserParameter(imgParam).value;
					overlayBitmap = BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(object.circuit, imgSrc).getPath(), bmOptions);
				}
				
				

				Matrix matrix = new Matrix();

				// Rect size in pixels of the base image. Each overlay is scaled to fill one
				// dimension of it and keeps its aspect ratio.
				double rectWidth = Math.abs(brx - tlx) * bitmap.getWidth();
				double rectHeight = Math.abs(bry - tly) * bitmap.getHeight();
				double fitWidth;
				double fitHeight;
				// A landscape overlay matches the rect height, and a portrait or square one
				// matches the rect width, so the other dimension may exceed the rect. Example: a
				// 1000x800 base with a rect from 0.1,0.2 to 0.5,0.4 gives a 400x160 rect. A
				// 200x100 overlay then scales by 1.6 to 320x160 and is translated to 100,160.
				if (overlayBitmap.getWidth() > overlayBitmap.getHeight())
				{
					fitHeight = rectHeight;
					fitWidth = ((float)overlayBitmap.getWidth() / (float)overlayBitmap.getHeight()) * fitHeight;
				}
				else
				{
					fitWidth = rectWidth;
					fitHeight = ((float)overlayBitmap.getHeight() / (float)overlayBitmap.getWidth()) * fitWidth;
				}
				// Scaling comes before translating, so the offset is in base-image pixels and is
				// not scaled.
				matrix.postScale((float)fitWidth / overlayBitmap.getWidth(), (float)fitHeight / overlayBitmap.getHeight());
				matrix.postTranslate((float)newTopLeftX * bitmap.getWidth(), (float)newTopLeftY * bitmap.getHeight());

				Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );  
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);

				canvas.drawBitmap(overlayBitmap, matrix, paint);
			}
			
			
			
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    
		    // The PNG is written below files/ in the app's circuit directory named after the
		    // circuit ID, at the returned url. Missing directories on that path are created first.
		    String baseDirectoryString = "circuit" + object.circuit.ID;
		    File baseDirectory = Settings.getInstance().engineActivity.getFileStreamPath(baseDirectoryString);
			
		    File file = new File(baseDirectory, "files/" + url);

		   File subDirectory = file.getParentFile();
		   if (!subDirectory.exists())
			   subDirectory.mkdirs();
               
             try {
            	   
            	   FileOutputStream fos = new FileOutputStream(file);
            	   // The inner finally closes the stream even when write or flush fails; that
            	   // failure is then caught and printed below.
            	   try {
            	   fos.write(stream.toByteArray());
            	   fos.flush();
            	   } finally {
            	   fos.close();
            	   }
            	   
             } catch (FileNotFoundException e) {
                 e.printStackTrace();
             } catch (IOException e) {
                 e.printStackTrace();
             }
		    
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Returns the whole image scaled by the two factors through a filtered matrix transform.
	 */
	public Bitmap scaleBitmap(Bitmap originalImage, float xScale, float yScale)
	{
		Matrix matrix = new Matrix();
		matrix.postScale(xScale, yScale);

		Bitmap scaledBitmap =
			Bitmap.createBitmap(originalImage,  0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
		
		return scaledBitmap;
	}
	
	public Bitmap scaleBitmapToSize(Bitmap image, float width, float height)
	{
		// Each factor is target size over current size; for example, 300 wide to 150 gives 0.5.
		float xScale = width / image.getWidth();
		float yScale = height / image.getHeight();

		return scaleBitmap(image, xScale, yScale);
	}
	
	/**
	 * Returns null when all three images are null; otherwise it returns a width by height
	 * ARGB_8888 strip. Each given image is scaled to the strip height, keeping its aspect ratio.
	 * The middle image is centered and tiled outward, and the end caps are drawn afterwards so
	 * they sit over the tiles at the edges.
	 */
	public Bitmap buildHorizontalImageWithHeight(int width, int height, Bitmap leftBitmap, Bitmap middleBitmap, Bitmap rightBitmap)
	{
		Bitmap bmp = null;

		if (!(leftBitmap == null && middleBitmap == null && rightBitmap == null))
		{
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			bmp = Bitmap.createBitmap(width , height , conf );
			
			Canvas canvas = new Canvas(bmp);
			
			Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );  
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			
			
			if (middleBitmap != null)
			{
				Bitmap cellBackgroundBitmap = middleBitmap;
			
				// Keeps the aspect ratio: for height 100, a 200x50 tile becomes 400x100.
				if (cellBackgroundBitmap.getHeight() != height)
					cellBackgroundBitmap = scaleBitmapToSize(cellBackgroundBitmap, ((float)cellBackgroundBitmap.getWidth() * height / (float)cellBackgroundBitmap.getHeight()), height);
				
				cellBackgroundBitmap.setHasAlpha(true);
				float left = (float) (width - cellBackgroundBitmap.getWidth()) * 0.5f;
				float top = 0;
				canvas.drawBitmap(cellBackgroundBitmap, left, top, paint);
				
				
				float imageSize = cellBackgroundBitmap.getWidth();
				
				
				// tile the middle image outwards on both sides until the width is covered
				float leftLeft = (width - cellBackgroundBitmap.getWidth()) * 0.5f;
				float rightLeft = width - leftLeft;
				
				// Each pass adds one tile on each side. Example: width 1080 and a 300 wide tile
				// start the center tile at 390. Pass one draws at 90 and 690, pass two draws at
				// -210 and 990, and coverage then reaches 1500, which stops the loop.
				while (imageSize < width)
				{
					leftLeft -= cellBackgroundBitmap.getWidth();
					canvas.drawBitmap(cellBackgroundBitmap, leftLeft, top, paint);

					canvas.drawBitmap(cellBackgroundBitmap, rightLeft, top, paint);
					rightLeft += cellBackgroundBitmap.getWidth();

					imageSize += 2 * cellBackgroundBitmap.getWidth();
				}
			}
			
			if (leftBitmap != null)
			{
				if (leftBitmap.getHeight() != height)
					leftBitmap = scaleBitmapToSize(leftBitmap, ((float)leftBitmap.getWidth() * height / (float)leftBitmap.getHeight()), height);
				
				leftBitmap.setHasAlpha(true);
				// The left cap is pinned to x 0, and the right cap is pinned with its right edge
				// at width.
				canvas.drawBitmap(leftBitmap, 0, 0, paint);
			}
			
			
			if (rightBitmap != null)
			{
				if (rightBitmap.getHeight() != height)
					rightBitmap = scaleBitmapToSize(rightBitmap, ((float)rightBitmap.getWidth() * height / (float)rightBitmap.getHeight()), height);
			
				rightBitmap.setHasAlpha(true);
				canvas.drawBitmap(rightBitmap, (float) width - rightBitmap.getWidth(), 0, paint);
			}
		}
		
		return bmp;
	}
	
	
	/**
	 * The strip is as wide as the device and NAV_BAR_HEIGHT dip tall. With a circuit, the
	 * circuit's nav images are tried first.
	 */
	public Bitmap getNavBarBackgroundImage(Circuit c)
	{
		Bitmap buildImage;
				
		if (c != null || defaultNavBarBackgroundImage == null)
		{

			int buildImageHeight = MeasureUtils.dipToPixel(AppManager.NAV_BAR_HEIGHT);
			
			Bitmap leftBitmap = null;
			Bitmap middleBitmap = null;
			Bitmap rightBitmap = null;
			
			if (c != null)
			{
				if (c.navLeftImage.length() > 0)
				{
					// An empty name means no image. The drawable for a named image must be a
					// BitmapDrawable.
					leftBitmap = ((BitmapDrawable)Settings.getInstance().getCircuitDrawable(c, c.navLeftImage)).getBitmap();
				}
				if (c.navMiddleImage.length() > 0)
				{
					middleBitmap = ((BitmapDrawable)Settings.getInstance().getCircuitDrawable(c, c.navMiddleImage)).getBitmap();
				}
				if (c.navRightImage.length() > 0)
				{
					rightBitmap = ((BitmapDrawable)Settings.getInstance().getCircuitDrawable(c, c.navRightImage)).getBitmap();
				}
			}
			
			// A circuit's left or right image is kept here when only its middle image is missing;
			// the app resources fill only the slots still empty.
			if (middleBitmap == null) // we fallback on the app specific nav bar background
			{
				if (leftBitmap == null)
					leftBitmap = Settings.getBitmapOrNull("jdp_navbarbgleft");
						
				if (middleBitmap == null)
					middleBitmap = Settings.getBitmapOrNull("jdp_navbarbg");
						
				if (rightBitmap == null)
					rightBitmap = Settings.getBitmapOrNull("jdp_navbarbgright");
			}
			
			
			
			buildImage = buildHorizontalImageWithHeight(MeasureUtils.getDeviceWidth(), buildImageHeight, leftBitmap, middleBitmap, rightBitmap);
			
			// Only circuit-less results are cached, and only when something was built.
			if (buildImage != null && c == null)
			{
				defaultNavBarBackgroundImage = buildImage;
			}
		}
		else
		{
			buildImage = defaultNavBarBackgroundImage;
		}
		
		return buildImage;
	}
	
	
	/**
	 * Follows the same scheme as the nav bar image, using LIST_CELL_HEIGHT and the list images.
	 */
	public Bitmap getListCellBackgroundImage(Circuit c)
	{
		Bitmap buildImage;
				
		if (c != null || defaultListCellBackgroundImage == null)
		{

			int buildImageHeight = MeasureUtils.dipToPixel(AppManager.LIST_CELL_HEIGHT);
			
			Bitmap leftBitmap = null;
			Bitmap middleBitmap = null;
			Bitmap rightBitmap = null;
			
			if (c != null)
			{
				if (c.listBackgroundLeftImage.length() > 0)
				{
					leftBitmap = ((BitmapDrawable)Settings.getInstance().getCircuitDrawable(c, c.listBackgroundLeftImage)).getBitmap();
				}
				if (c.backgroundImageRow.length() > 0)
				{
					middleBitmap = ((BitmapDrawable)Settings.getInstance().getCircuitDrawable(c, c.backgroundImageRow)).getBitmap();
				}
				if (c.listBackgroundRightImage.length() > 0)
				{
					rightBitmap = ((BitmapDrawable)Settings.getInstance().getCircuitDrawable(c, c.listBackgroundRightImage)).getBitmap();
				}
			}
			
			if (middleBitmap == null) // we fallback on the app specific list cell background
			{
				if (leftBitmap == null)
					leftBitmap = Settings.getBitmapOrNull("jdp_cellparcheminleft");
						
				if (middleBitmap == null)
					middleBitmap = Settings.getBitmapOrNull("jdp_cellparchemin");
						
				if (rightBitmap == null)
					rightBitmap = Settings.getBitmapOrNull("jdp_cellparcheminright");
			}
			
			// Without end caps, the middle image is returned at its own size and the strip build
			// is skipped. It may be null if no resource exists.
			if (leftBitmap == null && rightBitmap == null)
			{
				buildImage = middleBitmap;
			}
			else
			{
				buildImage = buildHorizontalImageWithHeight(MeasureUtils.getDeviceWidth(), buildImageHeight, leftBitmap, middleBitmap, rightBitmap);
			}
			
			if (buildImage != null && c == null)
			{
				defaultListCellBackgroundImage = buildImage;
			}
		}
		else
		{
			buildImage = defaultListCellBackgroundImage;
		}
		
		return buildImage;
	}
	
	
	
/**
 * The images come only from the app's circuit-cell resources, whatever c is. c matters only for
 * the fallback and for deciding whether to cache.
 */
public Bitmap getListCircuitCellBackgroundImage(Circuit c)
	{
		Bitmap buildImage;
				
		if (c != null || defaultListCircuitCellBackgroundImage == null)
		{
			int buildImageHeight = MeasureUtils.dipToPixel(AppManager.LIST_CIRCUIT_CELL_HEIGHT);
			
			Bitmap leftBitmap = null;
			boolean leftDone = false;
			Bitmap middleBitmap = null;
			boolean middleDone = false;
			Bitmap rightBitmap = null;
			
			if (!leftDone)
			{
				leftBitmap = Settings.getBitmapOrNull("jdp_circuitcellparcheminleft");
			}
			if (!middleDone)
			{
				middleBitmap = Settings.getBitmapOrNull("jdp_circuitcellparchemin");
			}
			
			rightBitmap = Settings.getBitmapOrNull("jdp_circuitcellparcheminright");
			
			
			
			if (middleBitmap == null) // we fallback on the base list cell image
			{					
				// Delegates to the list cell getter with the same circuit. For a null circuit,
				// that result becomes this getter's default too, even when it is null.
				buildImage = getListCellBackgroundImage(c);
				
				if (c == null)
				{
					defaultListCircuitCellBackgroundImage = buildImage;
				}
			}
			else
			{
			
				// Same shortcut as the list cell: with no end caps, the middle resource is
				// returned at its own size.
				if (leftBitmap == null && rightBitmap == null)
				{
					buildImage = middleBitmap;
				}
				else
				{
					buildImage = buildHorizontalImageWithHeight(MeasureUtils.getDeviceWidth(), buildImageHeight, leftBitmap, middleBitmap, rightBitmap);
				}
				
				if (buildImage != null && c == null)
				{
					defaultListCircuitCellBackgroundImage = buildImage;
				}
			}
		}
		else
		{
			buildImage = defaultListCircuitCellBackgroundImage;
		}
		
		return buildImage;
	}
}
