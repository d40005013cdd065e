/*
 * Holds an animated sprite parsed from one byte array: a header with width, height and frame
 * count, a per-direction offset table, a frame map and the image strip that follows. Drawing clips
 * to one cell and shifts the strip so only the chosen cell shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public Image image = null;
	public byte[] offsets;
	public String name;
	public byte width;
	public byte height;
	public byte frameCount;
	public byte[] frameMap;

	public Sprite(byte[] data, String imageName) {
		name = imageName;
		width = data[2];
		height = data[3];
		frameCount = data[6];
		int off = 7;
		
		offsets = new byte[frameCount+1];
		System.arraycopy(data, off, offsets, 0, frameCount+1);
		off+=frameCount+1;
		// The byte just before frameMap is offsets[frameCount], the total frame map length.
		int length = data[off - 1];
		frameMap = new byte[offsets[frameCount]];
		System.arraycopy(data, off, frameMap, 0, length);
		off += length;
		
		image = Image.createImage(data, off, data.length-off);
	}

	public final void drawFrame(Graphics g, int px, int py, int direction, int delta) {
		g.setClip(px + 8 - width / 2, py - height, width, height);

		byte frame = frameMap[0];
		// determine current frame
		if (direction < frameCount) {
			// offsets[d] to offsets[d+1] bound direction d's frames and delta cycles them, e.g.
			// offsets 0,3 with delta 7 pick frameMap[1].
			frame = frameMap[offsets[direction] + (delta % (offsets[direction + 1] - offsets[direction])) ];
		}
		// A frame byte of 255 draws nothing.
		if ( (frame & 0xff) < 255) {
			g.drawImage(image, px + (8 - width / 2) - (frame * width), py, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	public final void drawSynced(Graphics g, Avatar p, int x, int y, int frameDelta) {
		if (p.tileX == 0) {
			p.tileX = width;
			p.tileY = height;
		}
		drawFrame(g, x, y, p.facing, frameDelta);
	}
	public final void drawAt(Graphics g, int px, int py, int direction) {
		px-=width/2;
		g.setClip(px, py - height, width, height);

		if (direction < frameMap.length)
			g.drawImage(image, px - (frameMap[direction] * width), py, Graphics.BOTTOM | Graphics.LEFT);
	}
}
