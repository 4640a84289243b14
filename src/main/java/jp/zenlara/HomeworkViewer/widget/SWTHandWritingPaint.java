/*
 * Holds pen settings for handwriting and draws lines and quadratic curves onto an
 * SWTHandWritingCavas with them. Setters only store values, except the stroke setters, which
 * rebuild a BasicStroke. Before each draw, setRenderingHint copies colour, antialias and dither
 * hints, blend mode and stroke into the canvas's AWT or SWT graphics, picked by the canvas paint
 * mode. In AWT mode each draw also flags the canvas so its next paint recomposes.
 */
package jp.zenlara.HomeworkViewer.widget;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.QuadCurve2D;
import java.util.logging.Logger;

import org.jfree.experimental.swt.SWTGraphics2D;

public class SWTHandWritingPaint 
{
	private int	mJoin = -1;
	private float mWidth = -1;
	private int mCap = -1;
	private int mXfermode = -1;
	private boolean mAntiAliasOn = false;
	private boolean mDitherEnable = false;
	private int mNowXfermode = -1;
	private BasicStroke mBasicStroke = null;
	private Color mColor = new Color(1);
	
	/**
	 * Join and cap values match BasicStroke's own constants and are passed to it unchanged; NONE
	 * marks a setting not yet given.
	 */
	public static final int JOIN_BEVEL = 2;
	public static final int JOIN_ROUND = 1;
	public static final int CAP_ROUND = 1;
	public static final int CAP_BUTT = 0;
	public static final int XFERMODE_DST_ATOP = 11;
	public static final int XFERMODE_CLEAR = 1;
	public static final int XFERMODE_SRC_OVER = 3;
	public static final int NONE = -1;
	
	
	private static final boolean DEBUG = false;
	
	private Logger mLogger = Logger.getLogger("LocalLogger");
	
	
	public SWTHandWritingPaint()
	{
	}
	
	/**
	 * Copies every setting; the stroke and colour objects are shared with the source, not
	 * duplicated.
	 */
	public SWTHandWritingPaint(SWTHandWritingPaint in)
	{
		mJoin = in.mJoin;
		mWidth = in.mWidth;
		mCap = in.mCap;
		mXfermode = in.mXfermode;
		mAntiAliasOn = in.mAntiAliasOn;
		mDitherEnable = in.mDitherEnable;
		mNowXfermode = in.mNowXfermode;
		mBasicStroke = in.mBasicStroke;
		mColor = in.mColor;
	}
	
	/**
	 * A colour whose ARGB value is 0, fully transparent black, is replaced by opaque 0x000001;
	 * opaque black, 0xFF000000, is kept as is.
	 */
	public void setColor(Color color)
	{
		if(color.getRGB() == 0)
			mColor = new Color(1);
		else	
			mColor = color;
	}
	
	/**
	 * Returns packed ARGB, e.g. 0xFF000001 after setColor was given a zero colour.
	 */
	public int getColor()
	{
		return mColor.getRGB();
	}
	
	public void setDither(boolean dither)
	{
		mDitherEnable = dither;
	}
	
	public void setStrokeJoin(int joint)
	{
		mJoin = joint;
		createStroke();
	}
	
	public void setStrokeCap(int cap)
	{
		mCap = cap;
		createStroke();
	}
	
	public void setStrokeWidth(float width)
	{
		mWidth = width;
		createStroke();
	}
	
	public float getStrokeWidth()
	{
		return mWidth;
	}
	
	public void setXfermode(int mode)
	{
		mXfermode = mode;
	}
	
	public void setAntiAlias(boolean antiAlias)
	{
		mAntiAliasOn = antiAlias;
	}
	
	/**
	 * A hint is switched only when it holds the opposite explicit value, so a hint left at a
	 * default such as VALUE_ANTIALIAS_DEFAULT is never changed.
	 */
	private void setRenderingHint(Graphics2D graphics2D)
	{
		if(mAntiAliasOn)
		{
			if(graphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_OFF)
				graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		else
		{
			if(graphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON)
				graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		
		if(mDitherEnable)
		{
			if(graphics2D.getRenderingHint(RenderingHints.KEY_DITHERING) == RenderingHints.VALUE_DITHER_DISABLE)
				graphics2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		}
		else
		{
			if(graphics2D.getRenderingHint(RenderingHints.KEY_DITHERING) == RenderingHints.VALUE_DITHER_ENABLE)
				graphics2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		}
		
		// CLEAR erases, DST_ATOP blends at alpha 0.5, and any other mode, XFERMODE_SRC_OVER and
		// NONE included, gives SRC_OVER.
		switch(mXfermode)
		{
		case XFERMODE_CLEAR:
			graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
			break;
		case XFERMODE_DST_ATOP:
			graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_ATOP,0.5f));
			break;
		
		default:
			graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
			break;
		}
		
		// Until all three stroke settings are valid, the graphics keeps whatever stroke it already
		// had.
		if(mBasicStroke != null)
		{
			graphics2D.setStroke(mBasicStroke);
		}
		
		graphics2D.setColor(mColor);
	}
	
	/**
	 * Same mapping as the AWT overload, applied to the SWT-mode stroke context.
	 */
	private void setRenderingHint(SWTGraphics2D stGraphics2D)
	{
		stGraphics2D.setColor(mColor);
		if(mAntiAliasOn)
		{
			if(stGraphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_OFF)
				stGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		else
		{
			if(stGraphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON)
				stGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		
		if(mDitherEnable)
		{
			if(stGraphics2D.getRenderingHint(RenderingHints.KEY_DITHERING) == RenderingHints.VALUE_DITHER_DISABLE)
				stGraphics2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		}
		else
		{
			if(stGraphics2D.getRenderingHint(RenderingHints.KEY_DITHERING) == RenderingHints.VALUE_DITHER_ENABLE)
				stGraphics2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		}
		
		switch(mXfermode)
		{
		case XFERMODE_CLEAR:
			stGraphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
			break;
		case XFERMODE_DST_ATOP:
			stGraphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_ATOP,0.5f));
			break;
		
		default:
			stGraphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
			break;
		}
		
		if(mBasicStroke != null)
		{
			stGraphics2D.setStroke(mBasicStroke);
		}
	}
	
	/**
	 * Builds the stroke only once join and cap are set and width is positive, so the three setters
	 * may come in any order and the stroke appears after the last of them.
	 */
	private void createStroke()
	{
		if(mJoin != -1 && mWidth > 0 && mCap != -1)
		{
			mBasicStroke = null;
			mBasicStroke = new BasicStroke(mWidth,mCap,mJoin);
		}
	}
	
	public void drawLine(SWTHandWritingCavas cavas,float x1,float y1,float x2,float y2)
	{
		if(cavas == null) return;
		
		if(cavas.getPaintMode() == SWTHandWritingCavas.HWC_PAINTMODE_AWT)
		{	
			// Flagging the canvas makes its next paint rebuild the composed image; coordinates are
			// cut to int, so 3.9 draws at 3.
			cavas.mIsCanvusUpdated = true;
			setRenderingHint(cavas.getGraphics2D());
			cavas.getGraphics2D().drawLine((int)x1,(int)y1, (int)x2,(int)y2);
		}
		else
		{
			// a single point starts a new stroke, so start from a fresh SWT graphics context
			if(x1 == x2 && y1 == y2){
				cavas.reCreateSWTGraphic2D();
			}

			// Settings are applied after any re-creation, since the fresh context starts with
			// defaults.
			setRenderingHint(cavas.getSWTGraphics2D());
			cavas.getSWTGraphics2D().drawLine((int)x1,(int)y1, (int)x2,(int)y2);
		}
	}
	
	public void drawQuad(SWTHandWritingCavas cavas,float x1,float y1,float ctrlx,float ctrly,float x2,float y2)
	{
		if(cavas == null) return;
		if(cavas.getPaintMode() == SWTHandWritingCavas.HWC_PAINTMODE_AWT)
		{	
			cavas.mIsCanvusUpdated = true;
			
			setRenderingHint(cavas.getGraphics2D());
			
			// QuadCurve2D keeps float coordinates, unlike drawLine, and no fresh context is made
			// here in SWT mode.
			cavas.getGraphics2D().draw(new QuadCurve2D.Float(x1,y1,ctrlx,ctrly,x2,y2));
		}
		else
		{
			setRenderingHint(cavas.getSWTGraphics2D());
			
			cavas.getSWTGraphics2D().draw(new QuadCurve2D.Float(x1,y1,ctrlx,ctrly,x2,y2));
		}
	}
}
