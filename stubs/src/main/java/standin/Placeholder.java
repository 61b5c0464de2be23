/*
 * Part of the game server stand-in: blank placeholder images (one flat colour each) for the data
 * the game expects from its server.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Placeholder
{
	static byte[] png(int width, int height, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** count images one after another, each behind its 16-bit length, as BattleScreen reads them. */
	static byte[] strip(int count, int width, int height, int rgb) throws IOException
	{
		byte[] image = png(width, height, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int k = 0; k < count; k++)
		{
			out.writeShort(image.length);
			out.write(image);
		}
		return bytes.toByteArray();
	}
}
