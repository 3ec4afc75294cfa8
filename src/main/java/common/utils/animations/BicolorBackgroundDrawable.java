/*
 * A rectangle painted with a vertical linear gradient that runs from color0 at the top to color1
 * at the bottom. A middle stop holds the per-channel average of the two colors and sits at
 * gradientOffset. The getters expose these parameters so TweenableHelperForView can read them as a
 * tween's starting values. The no-argument constructor sets no shader and leaves both colors 0.
 */
package common.utils.animations;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;

public class BicolorBackgroundDrawable extends PaintDrawable {
	
	/**
	 * Stop colors and positions for start, midpoint and end. setColors overwrites them in place,
	 * and the shader factory reads them.
	 */
	protected int [] colors = { 0xffff0000, 0xff00ff00, 0xff0000ff };
	protected float [] gradientOffsets = { 0.0f, 0.05f, 1.0f };
	
	protected int color0 = 0;
	protected int color1 = 0;
	protected float gradientOffset = 0.5f;

	public BicolorBackgroundDrawable() {
		super();
		setShape(new RectShape());
	}
	
	public BicolorBackgroundDrawable(int color0, int color1, float gradientOffset) {
		super();
		setShape(new RectShape());
		setColors(color0, color1, gradientOffset);
	}
	
	public int getColor0() {
		return color0;
	}
	public int getColor1() {
		return color1;
	}
	public float getGradientOffset() {
		return gradientOffset;
	}
	
	protected void setColors(int color0, int color1, float gradientOffset) {
		this.color0 = color0;
		this.color1 = color1;
		this.gradientOffset = gradientOffset;
		
		colors[0] = color0;
		colors[2] = color1;
		
		// Averages each channel as (c0 + c1) >> 1, so no channel exceeds 255 and nothing spills
		// into the next byte. For example, 0xFF000000 and 0xFFFFFFFF give 0xFF7F7F7F.
		colors[1] =
				(((((color0>>24)&0x00FF)+((color1>>24)&0x00FF))>>1)<<24) +
				(((((color0>>16)&0x00FF)+((color1>>16)&0x00FF))>>1)<<16) +
				(((((color0>>8)&0x00FF)+((color1>>8)&0x00FF))>>1)<<8) +
				(((((color0>>0)&0x00FF)+((color1>>0)&0x00FF))>>1)<<0);
		
		// The midpoint position should lie between the 0.0 and 1.0 end stops.
		gradientOffsets[1] = gradientOffset;
		
		Log.d("BicolorBackgroundDrawable", "setColors " + Integer.toHexString(color0) + " " + Integer.toHexString(color1) + " " + gradientOffset + " colors[1]=" + Integer.toHexString(colors[1]));
		
		final int[] colorsF = colors;
		final float [] gradientOffsetsF = gradientOffsets;
		
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				// The gradient is rebuilt for each new size and spans from y = 0 to the full
				// height.
				return new LinearGradient(0, 0, 0, height, colorsF, gradientOffsetsF, Shader.TileMode.REPEAT);
			}
		};
		setShaderFactory(sf);
	}
}
