/*
 * Singleton ImageRenderer that draws part of an image. It maps the caller's transform index 0..7
 * through transformIndex to a drawRegion transform and trims the source rectangle to the image. It
 * also resets the clip to the MiniMap buffer size, replacing any clip the caller set.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageRenderer;

/**按区域绘制图片的辅助类*/
public final class RegionDrawer implements ImageRenderer {
	
	private static ImageRenderer instance;
	private static int transformIndex[] = new int[]{
		 0,  6, 3, 5, 
		 2,  1, 7, 4};
	
	private RegionDrawer() {
	}
	
	public final static ImageRenderer getInstance() {
		if (instance == null) {
			instance = new RegionDrawer();
		}
		return instance;
	}

	public final void drawImageRegion(Graphics g, Image image, 
			int srcx, int srcy, int width, int height, 
			int dstx, int dsty, int anchor, int transformIdx) {
		
		//裁剪源区域，防止超出图片范围
		int transform = transformIndex[transformIdx];
		if(srcx<0)srcx = 0;
		if(srcy<0)srcy = 0;
		// Width and height are cut back to the image edge: a 100-pixel-wide image with srcx 90 and
		// width 20 draws 10 columns.
		if((srcx+width)>image.getWidth())
			width -= (srcx+width-image.getWidth());
		if((srcy+height)>image.getHeight())
			height -= (srcy+height-image.getHeight());
		g.setClip(0, 0, unnamed.MiniMap.bufferWidth, unnamed.MiniMap.bufferHeight);
		g.drawRegion(image, srcx, srcy, width, height, transform, dstx, dsty, anchor);
	}
}
