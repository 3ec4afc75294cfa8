/*
 * Loads an image from the app's assets or from a file path and converts it to a direct buffer of
 * RGBA bytes, kept with its name and size. Both public loaders open a stream, hand it to
 * loadTextureFromStream and close it in a finally block. Any IOException, including one thrown by
 * the close after a successful decode, becomes a logged null.
 */
package com.qualcomm.vuforia.samples.SampleApplication.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image decoded to RGBA bytes, row by row from the top, for the renderer to upload. The
 * loaders return null when the image cannot be read.
 */
public class Texture
{
    private static final String LOGTAG = "Texture";

    public String mName;
    public int mWidth;
    public int mHeight;
    /**
     * Holds width * height * 4 bytes and is positioned at 0 when a loader returns it.
     */
    public ByteBuffer mData;

    public static Texture loadTextureFromApk(String fileName, AssetManager assets)
    {
        try
        {
            InputStream inputStream = assets.open(fileName, AssetManager.ACCESS_BUFFER);
            try
            {
                return loadTextureFromStream(inputStream, fileName);
            }
            finally
            {
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            Log.e(LOGTAG, "Failed to load texture '" + fileName + "' from APK");
            return null;
        }
    }

    /**
     * Reads the image file at path; name is the name the texture is known by (its asset name).
     */
    public static Texture loadTextureFromAbsolutePath(String path, String name)
    {
        try
        {
            InputStream inputStream = new FileInputStream(path);
            try
            {
                return loadTextureFromStream(inputStream, name);
            }
            finally
            {
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            Log.e(LOGTAG, "Failed to load texture '" + name + "' from " + path);
            return null;
        }
    }

    private static Texture loadTextureFromStream(InputStream inputStream, String name)
    {
        // A stream that is not a decodable image gives null here rather than an exception.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap == null)
        {
            Log.e(LOGTAG, "Failed to decode texture '" + name + "'");
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // With the stride equal to the width, rows are copied from the top, so index y * width + x
        // holds pixel (x, y).
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        Texture texture = new Texture();
        texture.mName = name;
        texture.mWidth = bitmap.getWidth();
        texture.mHeight = bitmap.getHeight();
        // Four bytes per pixel. Native order affects only multi-byte views, since single bytes are
        // written.
        texture.mData = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int argb : pixels)
        {
            // Android packs a pixel as A<<24 | R<<16 | G<<8 | B, so the shifts with byte casts
            // pick out R, G, B, then A. For example, 0x80FF2010 is written as the bytes FF 20 10
            // 80.
            texture.mData.put((byte) (argb >>> 16)).put((byte) (argb >>> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        // Rewinds so that the reader starts at byte 0; without this the position would sit at the
        // end of the buffer.
        texture.mData.rewind();
        // The bitmap's pixel memory is released once its pixels have been copied into the buffer.
        bitmap.recycle();
        return texture;
    }
}
