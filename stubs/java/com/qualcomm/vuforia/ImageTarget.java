// Stand-in for the Vuforia SDK's ImageTarget: a flat target and its size in target units.
package com.qualcomm.vuforia;

public class ImageTarget extends Trackable
{
    private final Vec2F size;

    ImageTarget(String name, Vec2F size)
    {
        super(name);
        this.size = size;
    }

    public Vec2F getSize()
    {
        return size;
    }
}
