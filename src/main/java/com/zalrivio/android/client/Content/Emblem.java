/*
 * Loads an emblem resource from the file that Content.path gives for a content id under category
 * 5. The data is read as a root image, images derived from it, a three-level byte table and a
 * color array. The create factory returns null instead of throwing when there is no path or the
 * read fails.
 */
package com.zalrivio.android.client.Content;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;

import java.io.IOException;

public class Emblem extends Content
{
	public static final int ORIGIN_WIDTH = 153;
	public static final int ORIGIN_HEIGHT = 36;
	
	public static final int ROTATION_SEQ = 50;
	public static final int TRANSITION_SEQ = 10;
	public static final float TIMEOUT_DURATION = 0.1f;
	
	public Image _rootImg;
	public Image[] _images;
	public byte[][][] _animations;
	public Color[] _colors;
	
	private Emblem(int contentId, String path) throws IOException
	{
		super(contentId, 5);
		
		Buffer buffer = new Buffer(path);
		
		// Fields are read in file order, and the derived images need the root image read first, so
		// these four reads cannot be reordered.
		_rootImg = buffer.readRootImage();
		_images = buffer.readDerivedImage1D(_rootImg);
		_animations = buffer.readByte3D();
		_colors = buffer.readObject1D(Color.readColor, null);
	}
	
	public static Emblem create(int contentId)
	{
		String path = Content.path(contentId, 5);
		
		if(path != null)
		{
			try
			{
				return new Emblem(contentId, path);
			}
			catch(IOException e) { }
		}
		
		return null;
	}

	public int cost() 
	{
		// The cost comes from the root image alone.
		return _rootImg.memory();
	}
}
