/*
 * Provides a handwriting surface over a page image, with one of two rendering paths chosen at
 * construction. In AWT mode, strokes go into a transparent ARGB foreground. Each paint then
 * composes the page (or white) and that foreground into a background image, converts the damaged
 * region to SWT image data and draws it. In SWT mode, strokes are drawn straight onto an SWT image
 * through an SWTGraphics2D. Painting then prints the sibling controls that lie below and draws
 * that image with one colour keyed out. init must run with the surface size before anything is
 * drawn, and SWTHandWritingPaint draws through the getters.
 */
package jp.zenlara.HomeworkViewer.widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.wb.swt.SWTResourceManager;
import org.jfree.experimental.swt.SWTGraphics2D;

public class SWTHandWritingCavas extends Canvas
implements PaintListener,DisposeListener
{
	public static final int HWC_PAINTMODE_AWT = 0;
	public static final int HWC_PAINTMODE_SWT = 1;
	public static final RGB RGB_TRANS = new RGB(0xFF,0xFF,0xFE);
	/**
	 * TRANS is RGB_TRANS (0xFF, 0xFF, 0xFE) packed into one int for java.awt.Color; in SWT mode
	 * pixels of this colour are not drawn.
	 */
	public static final int TRANS = 0xFFFFFE;
	
	/**
	 * AWT mode: strokes go into the ARGB foreground through mGraphics2D, and paint composes
	 * mHomeWorkImage and that foreground into the background.
	 */
	private BufferedImage mAWTBackGroundImage = null; 
	private BufferedImage mAWTForeGroundImage = null;
	private Graphics2D mGraphics2D = null;
	private BufferedImage mHomeWorkImage = null;
	
	private ImageData mSWTForeGroundImageData = null;
	private Image mSWTForeGroundImage = null;
	private SWTGraphics2D mStrokeGraphics2D = null;
	private GC mGc = null;
	private int mPaintMode = HWC_PAINTMODE_AWT;
	
	private Image			mSWTOutImage = null; 
	private ImageData		mSWTOutImageData = null;
	
	private boolean mIsInitCalled = false;
	/**
	 * Raised whenever the foreground changes so the next paint recomposes rather than redrawing
	 * the cached output; it is protected so the painter in this package can set it.
	 */
	protected boolean mIsCanvusUpdated = true;
	private boolean mFastDrawed = false;
	
	public SWTHandWritingCavas(Composite parrent,int style,int paintmode)
	{
		super(parrent,style);
		this.addPaintListener(this);
		this.addDisposeListener(this);
		
		mPaintMode = paintmode;
	}
	
	public int getPaintMode()
	{
		return mPaintMode;
	}
	
	public SWTGraphics2D getSWTGraphics2D()
	{
		return mStrokeGraphics2D;
	}
	
	public Graphics2D getGraphics2D()
	{
		return mGraphics2D;
	}
	
	public void setBackGroundImage(BufferedImage img)
	{ 
		mHomeWorkImage = img;
	}
	
	public void init(int w,int h)
	{
		if(mIsInitCalled)
		{
			return;
		}
		
		if(mPaintMode == HWC_PAINTMODE_AWT)
		{
			mAWTBackGroundImage = new BufferedImage(w, h,BufferedImage.TYPE_INT_RGB);
			mAWTForeGroundImage = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			mGraphics2D = (Graphics2D)mAWTForeGroundImage.getGraphics();
			
			//for transparent
			mSWTOutImageData = new ImageData(w,h,24,new PaletteData(0xFF0000,0xFF00,0xFF));
			mSWTOutImageData.transparentPixel = mAWTForeGroundImage.getRGB(0, 0);
		}
		else
		{
			//use image data as back groudn
			Image img = SWTResourceManager.getImage(SWTHandWritingCavas.class, "template.bmp");
			mSWTForeGroundImageData = img.getImageData().scaledTo(w,h);
			// Pixels equal to RGB_TRANS are skipped when the image is drawn, so filling with TRANS
			// erases strokes. The image itself carries no transparent pixel, as GTK rewrites the
			// keyed pixels each time a GC on it is disposed; paintControl draws a keyed copy.
			mSWTForeGroundImage = new Image(getDisplay(),mSWTForeGroundImageData);
			
			
			Color color = new Color(TRANS);
			mGc = new GC(mSWTForeGroundImage);
			mStrokeGraphics2D = new SWTGraphics2D(mGc);
			mStrokeGraphics2D.setColor(color);
			// Filling the whole image with the key colour makes the stroke layer see-through until
			// something is drawn.
			mStrokeGraphics2D.fillRect(0, 0, w, h);
		}
	}
	
	/**
	 * Replaces the stroke context and its GC with fresh ones on the same foreground image; the new
	 * context has default settings, so colour and stroke must be applied again.
	 */
	public void reCreateSWTGraphic2D()
	{
		if(mStrokeGraphics2D != null)
		{
			mStrokeGraphics2D.dispose();
			mStrokeGraphics2D = null;
		}
		if(mGc != null)
		{
			mGc.dispose();
			mGc = null;
		}
		
		
		mGc = new GC(mSWTForeGroundImage);
		mStrokeGraphics2D = new SWTGraphics2D(mGc);
	} 
	
	
	public void widgetDisposed(DisposeEvent e)
	{
		if(mSWTOutImage != null)
		{
			mSWTOutImage.dispose();
			mSWTOutImage = null;
		}
		
		if(mGraphics2D != null)
		{
			mGraphics2D.dispose();
			mGraphics2D = null;
		}
		
		if(mSWTForeGroundImage != null)
		{
			mSWTForeGroundImage.dispose();
			mSWTForeGroundImage = null;
		}
		
		if(mStrokeGraphics2D != null)
		{
			mStrokeGraphics2D.dispose();
			mStrokeGraphics2D = null;
		}

		if(mGc != null)
		{
			mGc.dispose();
			mGc = null;
		}
		
		
		mHomeWorkImage = null;
	}
	
	public void paintControl(PaintEvent e)
	{
		int x = e.x;
		int y = e.y;
		int w = e.width;
		int h = e.height;
		
		if(mPaintMode == HWC_PAINTMODE_AWT)
		{
			
			if(mAWTForeGroundImage != null)
			{
				if(mIsCanvusUpdated)
				{
					// The first composition covers the whole image whatever region was damaged, so
					// transferPixelsToSWT takes its full-size branch and creates mSWTOutImageData;
					// later partial repaints patch that data in place.
					if(mFastDrawed == false)
					{
						x = 0;
						y = 0;
						w = mAWTBackGroundImage.getWidth();
						h = mAWTBackGroundImage.getHeight();
						mFastDrawed = true;
					}
					/* merge image */
					//first clear out image
					Graphics2D g2 = (Graphics2D)mAWTBackGroundImage.getGraphics();
					if(mHomeWorkImage == null)
					{
						g2.setColor(java.awt.Color.white);
						g2.fillRect(x, y, w, h);
					}
					else
					{
						g2.drawImage(mHomeWorkImage, x,y,x+w,y+h, x,y,x+w,y+h,null);
					}
					
					g2.drawImage(mAWTForeGroundImage,x,y,x+w,y+h, x,y,x+w,y+h,null);
					g2.dispose();
					
					
					if(mSWTOutImage != null)
					{
						mSWTOutImage.dispose();
						mSWTOutImage = null;
					}
					
					
					mSWTOutImageData = transferPixelsToSWT(mAWTBackGroundImage,x,y,w,h);
					mSWTOutImage = new Image(getDisplay(),mSWTOutImageData);
				}
				
				e.gc.drawImage(mSWTOutImage,x,y,w,h,x,y,w,h);
				mIsCanvusUpdated = false;
				
			}
		}
		else
		{
			if(mSWTForeGroundImage != null)
			{
				// GTK drops SWT.TRANSPARENT, so the siblings that lie below this canvas are
				// printed first.
				Control[] siblings = getParent().getChildren();
				// Children after this canvas in getChildren order are the ones below it; each is
				// printed into a temporary image and drawn at its location minus this canvas's
				// location, both in parent coordinates.
				for(int i = Arrays.asList(siblings).indexOf(this) + 1; i < siblings.length; i++)
				{
					Image below = new Image(getDisplay(), siblings[i].getSize().x, siblings[i].getSize().y);
					GC gc = new GC(below);
					siblings[i].print(gc);
					gc.dispose();
					e.gc.drawImage(below, siblings[i].getLocation().x - getLocation().x, siblings[i].getLocation().y - getLocation().y);
					below.dispose();
				}
				ImageData keyed = mSWTForeGroundImage.getImageData();
				keyed.transparentPixel = keyed.palette.getPixel(RGB_TRANS);
				Image image = new Image(getDisplay(), keyed);
				e.gc.drawImage(image,x,y,w,h,x,y,w,h);
				image.dispose();
			}
		}
	}
	
	/**
	 * Clears all strokes. AWT mode swaps in a new, fully transparent foreground and flags
	 * recomposition, which then covers the damaged region of the next paint. SWT mode refills the
	 * stroke image with the key colour. Does nothing before init.
	 */
	public void resetCanvas()
	{
		
		if(mPaintMode == HWC_PAINTMODE_AWT)
		{
			if(mAWTForeGroundImage != null && mGraphics2D != null)
			{
				mIsCanvusUpdated = true;
				int width = mAWTForeGroundImage.getWidth();
				int height = mAWTForeGroundImage.getHeight();
				mGraphics2D.dispose();
				mGraphics2D = null;
				mAWTForeGroundImage = null;
				mAWTForeGroundImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
				mGraphics2D = (Graphics2D)mAWTForeGroundImage.getGraphics();
			}
		}
		else
		{
			if(mSWTForeGroundImage != null && mStrokeGraphics2D != null)
			{
				//fill out
				Color color = new Color(TRANS);
				mStrokeGraphics2D.setColor(color);
				mStrokeGraphics2D.fillRect(0, 0,mSWTForeGroundImage.getBounds().width, mSWTForeGroundImage.getBounds().height);
			}
		}
	}
	
	
	/**
	 * When the region is the full image size, a new ImageData is built from the colour model's
	 * masks; otherwise the region is written into mSWTOutImageData, which must already exist at
	 * the same size.
	 */
	private ImageData transferPixelsToSWT(BufferedImage bufferedImage,int xStart,int yStart,int w,int h) 
	{
		if(bufferedImage.getWidth() == w 
				&& bufferedImage.getHeight() == h)
		{
			DirectColorModel colorModel = (DirectColorModel)bufferedImage.getColorModel();
			PaletteData palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
			ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
			
			WritableRaster raster = bufferedImage.getRaster();
			int[] pixelArray = new int[3];
			// Each pixel's three bands are mapped through the palette masks, e.g. red 0x12, green
			// 0x34, blue 0x56 becomes 0x123456 with masks 0xFF0000, 0xFF00, 0xFF.
			for (int y = yStart; y < h; y++) {
				for (int x = xStart; x < w; x++) {
					raster.getPixel(x, y, pixelArray);
					int pixel = palette.getPixel(new RGB(pixelArray[0], pixelArray[1], pixelArray[2]));
					data.setPixel(x, y, pixel);
				}
			}
			return data;
		}
		else
		{
			// copy only the dirty region into the existing output image data
			int depth = mSWTOutImageData.depth;
			int bytes_per_line = mSWTOutImageData.bytesPerLine;
			int bpp = depth / 8;
			byte[] data = mSWTOutImageData.data; 
			
			int[] mAWTPixels = new int[w*h];
			bufferedImage.getRGB(xStart, yStart, w, h, mAWTPixels, 0, w);

			for(int i = 0; i < h; i++)
			{
				// index is the first byte of the region in row yStart+i, so the region must lie
				// inside the image.
				int index = (yStart+i) * bytes_per_line + xStart*bpp;
				for(int j = 0; j < w; j++)
				{
					int pixel = mAWTPixels[j+i*w];
					// Writes the pixel's low depth bits, most significant byte first: with depth
					// 24 the shifts are 16, 8, 0, so ARGB 0xFF123456 becomes bytes 0x12, 0x34,
					// 0x56 and the alpha byte is dropped.
					int shift = depth - 8;
					while(shift >= 0)
					{
						data[index++] = (byte)((pixel >> shift) & 0xFF);
						shift -= 8;
					}
					
				}
			}
			
			return mSWTOutImageData;
		}

	}
}
