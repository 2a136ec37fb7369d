/*
 * Loads the sun picture from the JAR on construction; sunImage stays null if loading throws.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SplashImage
{
	
	/** 太阳 */
	public Image sunImage = null;

	/**
	 * 加载图片
	 */
	public SplashImage()
	{
		try
		{
			if (sunImage == null)
			{
				sunImage = Image.createImage("/other/sun.png");
			}
		}
		catch (Exception e)
		{
			// 加载失败时忽略
		}
	}
}
