/*
 * Draws handwriting ink on an SWT canvas and keeps an undoable history of operations, so the
 * drawing can be rebuilt at any scale. drawInk draws each pointer event at once, smoothing pen and
 * eraser paths into quadratic curves. It also records the points as a Stroke in coordinates
 * divided by mScaleFactor, tying them to the reference width set by setPngWidth. Strokes,
 * clear-all marks and stroke deletions become Operation entries in one list, and the cursor
 * mOpIndex splits applied entries from redoable ones. Undo, redo, clear, erasing and loading a
 * history all reset the canvas and replay the list through operateHistory, while positionStep
 * replays one recorded point at a time.
 */
package jp.zenlara.HomeworkViewer.widget;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import jp.co.sharp.psnb.hwcanvas.Operation;
import jp.co.sharp.psnb.hwcanvas.Position;
import jp.co.sharp.psnb.hwcanvas.Stroke;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.internal.gdip.Rect;
import org.eclipse.swt.widgets.Composite;

/**
 * The canvas listens for its own disposal; widgetDisposed passes the event to the superclass
 * before dropping its paints and history.
 */
public class StrokeCanvas extends SWTHandWritingCavas  implements DisposeListener
{
    /**
     * Ink modes double as indexes into mPaints and mInkDirections, so only 0 to 2 are usable.
     */
    public static final int INK_MODE_PEN = 0;
    public static final int INK_MODE_ERASER = 1;
    public static final int INK_MODE_MARKER = 2;

    /**
     * Direction locks: VERTICAL keeps x at the previous point so only y moves, and HORIZONTAL
     * keeps y so only x moves.
     */
    public static final int INK_DIR_NORMAL = 0;
    public static final int INK_DIR_VERTICAL = 1;
    public static final int INK_DIR_HORIZONTAL = 2;
    /**
     * Eraser hit radius, measured in the same unscaled coordinates as the stored strokes rather
     * than in view pixels.
     */
    private static final float DEFAULT_DELETION_RADIUS = 2.0f;
    /**
     * Cap on drawInk calls. Once it is reached, the current stroke is committed and later calls
     * return false without drawing; setOperationHistory accepts loaded histories of up to twice
     * this many recorded points.
     */
    private static final int MAX_NUMBER_OF_EVENTS = 16384;

    protected int mInkMode;
    /**
     * Direction lock per ink mode, indexed by mode.
     */
    protected int[] mInkDirections = new int[3];
    /**
     * One paint per mode holding the unscaled width. Live drawing works on a scaled copy, so these
     * widths stay the ones the stroke records store. Entries stay null until init fills them.
     */
    protected SWTHandWritingPaint mPaints[];
    /**
     * Offset added to every incoming view coordinate before it is stored or, during live drawing,
     * drawn.
     */
    protected Position mPosition;
    /**
     * View width divided by mPngWidth; stored points are view points divided by it, and replayed
     * points are multiplied back.
     */
    protected float mScaleFactor;
    protected ArrayList<Operation> mOpHistoryList;
    /**
     * History cursor: entries below it are applied, and entries from it to the end can be redone,
     * so it stays between 0 and the list size.
     */
    protected int mOpIndex;

    /**
     * Holds left, top, right and bottom in its X, Y, Width and Height fields.
     */
    protected Rect mDirtyRect;
    /**
     * mX and mY hold the last point after the direction lock; sX and sY hold the previous
     * midpoint, where the next curve segment starts.
     */
    protected float mX, mY;
    protected float sX, sY;
    protected float oldX, oldY;

    /**
     * The eraser's previous and current points in stored coordinates; together they form the
     * segment tested against each stroke.
     */
    private Position mPrevPos;
    private Position mCurPos;

    private float mDeletionRadius;
    /**
     * Counts drawInk calls since init or since a history was loaded.
     */
    private int mEventCount;

    /**
     * The stroke being recorded between ACTION_DOWN and its commit, and null otherwise.
     */
    private Stroke mStroke;
    /**
     * Reference width the stored coordinates are measured against; init divides by it, so it must
     * be set first.
     */
    private int mPngWidth;

    /**
     * drawInk action codes. Recorded Stroke actions use a different numbering (0 down, 1 move, 2
     * up), so MOVE and UP swap when drawInk records them.
     */
    protected static final int ACTION_DOWN = 0;
    protected static final int ACTION_UP = 1;
    protected static final int ACTION_MOVE = 2;

	public StrokeCanvas(Composite parrent, int style, int paintMode) {
		super(parrent, style, paintMode);

		// Java zeroes mInkDirections, so pen and eraser start free and only the marker starts
		// locked, to horizontal.
		mInkMode = INK_MODE_PEN;
		mInkDirections[INK_MODE_MARKER] = INK_DIR_HORIZONTAL;

        //①モード別のペン3つ生成
        mPaints = new SWTHandWritingPaint[3];

        //②座標は原点
        mPosition = new Position();

        //③幅倍率は1倍
        mScaleFactor = 1.0f;

        //④インク操作履歴は無い
        mOpHistoryList = new ArrayList<Operation>();
        mOpIndex = 0;

        mDirtyRect = new Rect();

		mDeletionRadius = DEFAULT_DELETION_RADIUS;
		mEventCount = 0;

		// Registers this canvas for paint and dispose events; the paints themselves are not
		// created until init.
		addPaintListener(this);
        addDisposeListener(this);
	}

	/**
	 * Must be called before init, because init computes mScaleFactor from this value.
	 */
	public void setPngWidth(int width) {
		mPngWidth = width;
	}

    /**
     * Starts a live stroke. Pen and eraser put a zero-length dot at the point so a tap leaves a
     * mark, while the marker draws nothing until it moves. The width is the base width times
     * mScaleFactor, applied to a copy so mPaints keeps the base width.
     */
    private void touch_down(float x, float y) {
        if (mInkMode != INK_MODE_MARKER) {
            SWTHandWritingPaint paint = new SWTHandWritingPaint(mPaints[mInkMode]);
            paint.setStrokeWidth(mPaints[mInkMode].getStrokeWidth() * mScaleFactor);
    		paint.drawLine(this, x + mPosition.getX(), y + mPosition.getY(), x + mPosition.getX(), y + mPosition.getY());

    		// Half the stroke width plus a one-pixel margin. A 4-pixel stroke gives an inset of 3,
    		// so a tap at (10,10) dirties 7 to 13 on both axes. Markers skip this block, so their
    		// down event repaints whatever rectangle the previous event left.
    		final float inset = (paint.getStrokeWidth() / 2f) + 1f;
            final int left = (int) (x - inset);
            final int top = (int) (y - inset);
            final int right = (int) (x + inset);
            final int bottom = (int) (y + inset);
            mDirtyRect.X = left;
            mDirtyRect.Y = top;
            // Width and Height receive the right and bottom edges; drawInk turns them into a
            // width and height for redraw.
            mDirtyRect.Width = right;
            mDirtyRect.Height = bottom;
        }

        // The last point and the curve start both begin at the touch point, so the first move
        // draws from here.
        mX = x;
        sX = x;
        mY = y;
        sY = y;

    }
    /**
     * Draws one segment toward (x, y) after applying the current mode's direction lock.
     */
    private void touch_move(float x, float y) {
        float cx = 0;
        float cy = 0;

        // With HORIZONTAL and a last point of (10,10), a move to (20,14) becomes (20,10).
        switch (mInkDirections[mInkMode]) {
        case INK_DIR_NORMAL:
            cx = x;
            cy = y;
            break;
        case INK_DIR_VERTICAL:
            cx = mX;
            cy = y;
            break;
        case INK_DIR_HORIZONTAL:
            cx = x;
            cy = mY;
            break;
        default:
            break;
        }

        // Midpoint between the last point and the new one. Pen and eraser draw a quadratic curve
        // from the previous midpoint s, through the last point m as control, to this midpoint,
        // which joins segments smoothly. Example: s = m = (10,10) and a new point (20,14) give e =
        // (15,12).
        float eX = (cx + mX) / 2f;
        float eY = (cy + mY) / 2f;

        SWTHandWritingPaint paint = new SWTHandWritingPaint(mPaints[mInkMode]);
        paint.setStrokeWidth(mPaints[mInkMode].getStrokeWidth() * mScaleFactor);

        // The marker draws straight lines between the locked points instead of curves.
        if (mInkMode == INK_MODE_MARKER) {
            paint.drawLine(this, mX + mPosition.getX(), mY + mPosition.getY(), cx + mPosition.getX(), cy + mPosition.getY());
        } else {
            paint.drawQuad(this, sX + mPosition.getX(), sY + mPosition.getY(), mX + mPosition.getX(), mY + mPosition.getY(), eX + mPosition.getX(), eY + mPosition.getY());
        }

        // The dirty box covers the curve's start, control and end points, widened by the inset. A
        // quadratic curve stays inside the hull of those three points, so the box holds all of it.
        final float inset = (paint.getStrokeWidth() / 2f) + 1f;
        final int left = (int) (Math.min(Math.min(sX, mX), eX) - inset);
        final int top = (int) (Math.min(Math.min(sY, mY), eY) - inset);
        final int right = (int) (Math.max(Math.max(sX, mX), eX) + inset);
        final int bottom = (int) (Math.max(Math.max(sY, mY), eY) + inset);
        mDirtyRect.X = left;
        mDirtyRect.Y = top;
        mDirtyRect.Width = right;
        mDirtyRect.Height = bottom;

        // The new midpoint becomes the next curve's start and the locked point the next control;
        // after the example, s = (15,12) and m = (20,14).
        sX = eX;
        sY = eY;
        mX = cx;
        mY = cy;
    }

    /**
     * Closes the live stroke with a straight line from the last midpoint to the last point; both
     * branches draw that same line. The up event's own coordinates are not drawn here, though
     * drawInk records them.
     */
    private void touch_up() {
        SWTHandWritingPaint paint = new SWTHandWritingPaint(mPaints[mInkMode]);
        paint.setStrokeWidth(mPaints[mInkMode].getStrokeWidth() * mScaleFactor);

        if (mInkMode == INK_MODE_MARKER) {
           paint.drawLine(this, sX + mPosition.getX(), sY + mPosition.getY(), mX + mPosition.getX(), mY + mPosition.getY());
        } else {
           paint.drawLine(this, sX + mPosition.getX(), sY + mPosition.getY(), mX + mPosition.getX(), mY + mPosition.getY());
        }

         final float inset = (paint.getStrokeWidth() / 2f) + 1f;
        final int left = (int) (Math.min(sX, mX) - inset);
        final int top = (int) (Math.min(sY, mY) - inset);
        final int right = (int) (Math.max(sX, mX) + inset);
        final int bottom = (int) (Math.max(sY, mY) + inset);
        mDirtyRect.X = left;
        mDirtyRect.Y = top;
        mDirtyRect.Width = right;
        mDirtyRect.Height = bottom;

    }

    /**
     * Rebuilds the drawing from the history up to, but not including, opIndex, scaling stored
     * coordinates and widths by factor. It uses its own paints, so the live mPaints keep their
     * colors and widths. Each caller in this class resets the canvas first. It also rewrites each
     * entry's valid flag, which deleteStroke reads to skip erased or hidden strokes.
     */
    protected void operateHistory(float factor, int opIndex) {
        SWTHandWritingPaint[] paints = new SWTHandWritingPaint[3];
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new SWTHandWritingPaint();
            paints[i].setDither(true);
            paints[i].setAntiAlias(true);
        }

        // Same per-mode setup as init, so replayed ink matches live ink.
        paints[INK_MODE_PEN].setXfermode(SWTHandWritingPaint.XFERMODE_SRC_OVER);
        paints[INK_MODE_PEN].setStrokeJoin(SWTHandWritingPaint.JOIN_ROUND);
        paints[INK_MODE_PEN].setStrokeCap(SWTHandWritingPaint.CAP_ROUND);
        paints[INK_MODE_ERASER].setXfermode(SWTHandWritingPaint.XFERMODE_CLEAR);
        paints[INK_MODE_ERASER].setStrokeJoin(SWTHandWritingPaint.JOIN_ROUND);
        paints[INK_MODE_ERASER].setStrokeCap(SWTHandWritingPaint.CAP_ROUND);
        paints[INK_MODE_MARKER].setXfermode(SWTHandWritingPaint.XFERMODE_DST_ATOP);
        paints[INK_MODE_MARKER].setStrokeJoin(SWTHandWritingPaint.JOIN_BEVEL);
        paints[INK_MODE_MARKER].setStrokeCap(SWTHandWritingPaint.CAP_BUTT);
        paints[INK_MODE_MARKER].setAntiAlias(false);

        // 直近の全消去操作から再生する
        int start = 0;
        // Type 1 is a clear-all, and replay starts at the latest one before the cursor, including
        // it, since nothing earlier can show. With entries [stroke, clear, stroke] and opIndex 3,
        // start is 1; with no clear, start stays 0.
        for (int i = opIndex - 1; i >= 0; i--) {
            Operation op = mOpHistoryList.get(i);
            if (op.getType() == 1) {
                start = i;
                break;
            }
        }

        HashSet<Integer> allDeletedOpIndexSet = new HashSet<Integer>();

        // Type 2 entries name the index of a stroke they erased. Only deletions inside the
        // replayed range are gathered, because everything before start is hidden anyway.
        for (int i = start; i < opIndex; i++) {
            Operation op = mOpHistoryList.get(i);
            if (op.getType() == 2) {
                allDeletedOpIndexSet.add(op.getDeletedOperationIndex());
            }
        }

        // 無効にする
        for (int i = 0; i < start; i++) {
            // Entries before the last clear are marked invalid, so deleteStroke cannot hit strokes
            // that no longer show. Entries at or after opIndex keep their old flag.
            Operation op = mOpHistoryList.get(i);
            op.setValid(false);
            mOpHistoryList.set(i, op);
        }

        // 有効にして、操作を実行する
        for (int i = start; i < opIndex; i++) {
            Operation op = mOpHistoryList.get(i);

            // An erased stroke is skipped and marked invalid. Undoing its delete entry moves that
            // entry out of range, so the next replay draws and validates the stroke again.
            if (allDeletedOpIndexSet.contains(i)) {
                op.setValid(false);
                mOpHistoryList.set(i, op);

                continue;
            }

            op.setValid(true);
            mOpHistoryList.set(i, op);

            // Delete entries reach the default branch and draw nothing.
            switch (op.getType()) {
            case 1:
                resetCanvas();
                break;
            case 0: {
                Stroke stroke = new Stroke(op.getStroke());
                // These locals shadow the fields of the same names, so replay leaves the live
                // stroke state in mX, sX and the others unchanged.
                float mX = 0;
                float mY = 0;
                float sX = 0;
                float sY = 0;
                int inkMode = stroke.getInkMode();
                paints[inkMode].setColor(new Color(stroke.getInkColor()));
                // The stored width is the base width, so it is scaled here like the coordinates;
                // no mPosition offset is added during replay.
                paints[inkMode].setStrokeWidth(stroke.getInkWidth() * factor);
                int inkDir = stroke.getInkDirection();
                for (int index = 0; index < stroke.getActionList().size(); index++) {
                    int action = stroke.getActionList().get(index);
                    Position position = stroke.getPositionList().get(index);
                    float x = position.getX() * factor;
                    float y = position.getY() * factor;

                    // ストローク内のアクション: 0=DOWN, 1=MOVE, 2=UP
                    switch (action) {
                    case 0:
                        if (inkMode != INK_MODE_MARKER) {
                            paints[inkMode].drawLine(this, x, y, x, y);
                        }
                        mX = x;
                        sX = x;
                        mY = y;
                        sY = y;
                        break;
                    case 1: {
                        float cx = 0;
                        float cy = 0;

                        // Same direction lock and midpoint smoothing as touch_move, applied to the
                        // stored points.
                        switch (inkDir) {
                        case INK_DIR_VERTICAL:
                            cx = mX;
                            cy = y;
                            break;
                        case INK_DIR_HORIZONTAL:
                            cx = x;
                            cy = mY;
                            break;
                        case INK_DIR_NORMAL:
                        default:
                            cx = x;
                            cy = y;
                            break;
                        }

                        float eX = (cx + mX) / 2f;
                        float eY = (cy + mY) / 2f;
                        if (inkMode == INK_MODE_MARKER) {
                            paints[inkMode].drawLine(this, mX, mY, cx, cy);
                        } else {
                            paints[inkMode].drawQuad(this, sX, sY, mX, mY, eX, eY);
                        }
                        sX = eX;
                        sY = eY;
                        mX = cx;
                        mY = cy;
                        break; }
                    // Unlike touch_up, the final segment runs to the recorded up point, locked to
                    // the stroke's direction.
                    case 2:
                        switch (inkDir) {
                        case INK_DIR_VERTICAL:
                            x = mX;
                            break;
                        case INK_DIR_HORIZONTAL:
                            y = mY;
                            break;
                        case INK_DIR_NORMAL:
                        default:
                            break;
                        }
                        if (inkMode == INK_MODE_MARKER) {
                            paints[inkMode].drawLine(this, mX, mY, x, y);
                        } else {
                            paints[inkMode].drawLine(this, sX, sY, x, y);
                        }

                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            default:
                break;
            }

        }
    }

	/**
	 * Ratio of view width to reference width: a 600-pixel view over a 1200-pixel reference gives
	 * 0.5, so a stored x of 200 draws at 100.
	 */
	private float calcScaleFactor(int width) {
        // Float division: with mPngWidth at 0 this gives infinity, or NaN when width is also 0.
        final float newFactor = (float) width / mPngWidth;

        return newFactor;
	}

    // p1-p2をラインとしたときのp3-p4の交差判定
    private boolean checkIntersection(Position p1, Position p2, Position p3, Position p4) {
        // Uses two cross-product tests. The first checks whether p3 and p4 lie on opposite sides
        // of the line through p1 and p2; the second checks the same for p1 and p2 against the line
        // through p3 and p4. Both products must be strictly negative, so touching endpoints or
        // collinear overlap count as no hit. For p1(0,0), p2(2,2), p3(0,2), p4(2,0), both products
        // are -16, so it returns true.
        boolean retVal = false;

        if ((((p1.getX() - p2.getX()) * (p3.getY() - p1.getY())) + ((p1.getY() - p2.getY()) * (p1.getX() - p3.getX())))
             * (((p1.getX() - p2.getX()) * (p4.getY() - p1.getY())) + ((p1.getY() - p2.getY()) * (p1.getX() - p4.getX()))) < 0) {
            if ((((p3.getX() - p4.getX()) * (p1.getY() - p3.getY())) + ((p3.getY() - p4.getY()) * (p3.getX() - p1.getX())))
                 * (((p3.getX() - p4.getX()) * (p2.getY() - p3.getY())) + ((p3.getY() - p4.getY()) * (p3.getX() - p2.getX()))) < 0) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Strict test on squared distance, with no square root. With radius 2, an offset of (1,1)
     * gives 2 < 4 and hits; (2,0) gives 4 < 4 and misses.
     */
    private boolean checkCircleRange(Position centerPos, Position targetPos, float radius) {
        boolean retVal = false;

        float dx = targetPos.getX() - centerPos.getX();
        float dy = targetPos.getY() - centerPos.getY();

        if ((dx * dx) + (dy * dy) < radius * radius) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Appends the current stroke as a type 0 entry and advances the cursor. It appends at the end,
     * which equals the cursor only because drawInk's ACTION_DOWN has already cut the redo tail.
     */
    private void addStrokeToHistory() {
        Operation op = new Operation(0);
        op.setStroke(mStroke);
        mOpHistoryList.add(op);
        mOpIndex++;
        mStroke = null;
    }



        // Viewのサイズを取得するなどの初期化の処理

    @Override
    public void init(int width, int height) {

        // Prepares drawing for a view of the given size: resets the offset and event count,
        // derives the scale from mPngWidth, builds the per-mode paints and empties the history.
        // Calling it again replaces the paints, so colors and widths set on the old ones are lost.
        super.init(width, height);
        //①座標は原点
        mPosition.set(0, 0);

        //②幅倍率計算
        mScaleFactor = calcScaleFactor(width);
        mEventCount = 0;

        //③各モード別のPaintを生成
        for (int i = 0; i < mPaints.length; i++) {
            mPaints[i] = new SWTHandWritingPaint();
            mPaints[i].setDither(true);
            mPaints[i].setAntiAlias(true);
        }
        mPaints[INK_MODE_PEN].setXfermode(SWTHandWritingPaint.XFERMODE_SRC_OVER);
        mPaints[INK_MODE_PEN].setStrokeJoin(SWTHandWritingPaint.JOIN_ROUND);
        mPaints[INK_MODE_PEN].setStrokeCap(SWTHandWritingPaint.CAP_ROUND);
        mPaints[INK_MODE_ERASER].setXfermode(SWTHandWritingPaint.XFERMODE_CLEAR);
        mPaints[INK_MODE_ERASER].setStrokeJoin(SWTHandWritingPaint.JOIN_ROUND);
        mPaints[INK_MODE_ERASER].setStrokeCap(SWTHandWritingPaint.CAP_ROUND);
        mPaints[INK_MODE_MARKER].setXfermode(SWTHandWritingPaint.XFERMODE_DST_ATOP);
        mPaints[INK_MODE_MARKER].setStrokeJoin(SWTHandWritingPaint.JOIN_BEVEL);
        mPaints[INK_MODE_MARKER].setStrokeCap(SWTHandWritingPaint.CAP_BUTT);
        mPaints[INK_MODE_MARKER].setAntiAlias(false);

        //④インク操作履歴リセット
        resetOperationHistory();
    }

    // 墨モードの切り替え
    public void setInkMode(int mode) {
        // The value is not range-checked. It indexes mPaints and mInkDirections on the next
        // drawInk, so anything outside 0 to 2 fails there.
        mInkMode = mode;
	}
    public int getInkMode() {
        return mInkMode;
    }

    // 方向変換モードの切り替え
    public void setInkDirection(int mode, int direction) {
        // Live drawing reads this lock on every move, while a recorded stroke stores the value
        // current at its ACTION_DOWN.
        mInkDirections[mode] = direction;
    }
    public int getInkDirection(int mode) {
        return mInkDirections[mode];
    }

    /**
     * Returns the live Position object, so changing it shifts where later input is drawn and
     * stored.
     */
    public Position getPosition() {
        return mPosition;
    }
    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Returns the list itself, not a copy, so edits made through it change what undo, redo and
     * replay see.
     */
    public ArrayList<Operation> getOpHistoryList() {
        return mOpHistoryList;
    }
    /**
     * Adopts the caller's list and puts the cursor at its end, but does not replay or redraw. A
     * null list leaves the cursor where it was.
     */
    public void setOpHistoryList(ArrayList<Operation> opHistoryList) {
        mOpHistoryList = opHistoryList;
        if (mOpHistoryList != null) {
            mOpIndex = mOpHistoryList.size();
        }
    }
    /**
     * インク描画
     *
     * @param x
     * @param y
     * @param action   ACTION_DOWN or ACTION_UP or ACTION_MOVE
     */
    public boolean  drawInk(float x, float y, int action) {
        // Because of the pre-increment, the call that brings the count to MAX_NUMBER_OF_EVENTS
        // still draws and records, and every call after it returns false with nothing drawn.
        // Callers must send ACTION_DOWN before MOVE or UP, since only DOWN creates mStroke.
        if (++mEventCount > MAX_NUMBER_OF_EVENTS) {
            return false;
        }
        //①アクションに応じて描画
        switch (action) {
        case ACTION_DOWN:
            touch_down(x, y);
            break;
        case ACTION_UP:
            touch_up();
            break;
        case ACTION_MOVE:
            touch_move(x, y);
            break;
        }

      // Turns the stored right and bottom edges back into a width and height. For an action value
      // other than the three, nothing is drawn or recorded, but this still repaints the last dirty
      // area and the call returns true.
      redraw(mDirtyRect.X, mDirtyRect.Y, mDirtyRect.Width - mDirtyRect.X, mDirtyRect.Height - mDirtyRect.Y ,false);
        //②インク操作履歴記録

        final float offsetX = (mPosition.getX() + x)/ mScaleFactor;
        // Both values turn the view point into stored coordinates by adding the offset and
        // dividing by the scale: with offset 0 and scale 0.5, x = 100 is stored as 200.
        final float offsetY = (mPosition.getY() + y)/ mScaleFactor;
        switch (action) {
        // Starting a stroke first drops every redoable entry, so redo is no longer possible once
        // fresh ink is drawn.
        case ACTION_DOWN:
            //a)保存していた操作履歴をいったんクリア
            for (int i = mOpHistoryList.size() - 1; i >= mOpIndex; i--) {
                mOpHistoryList.remove(i);
            }
            //b)Stroke生成
            mStroke = new Stroke();
            mStroke.setInkMode(mInkMode);
            // The stroke keeps the unscaled paint width, which operateHistory later multiplies by
            // its factor.
            mStroke.setInkColor(mPaints[mInkMode].getColor());
            mStroke.setInkWidth(mPaints[mInkMode].getStrokeWidth());
            mStroke.setInkDirection(mInkDirections[mInkMode]);
            mStroke.add(0, offsetX, offsetY);
            // If the cap is hit on this very event, no ACTION_UP can be recorded later, so the
            // partial stroke is committed now; MOVE does the same.
            if (mEventCount == MAX_NUMBER_OF_EVENTS) {
                addStrokeToHistory();
            }
            break;
        // Records the up point with stroke code 2, even though touch_up did not draw to it.
        case ACTION_UP:
            //a)Stroke追加
            mStroke.add(2, offsetX, offsetY);
            //b)操作履歴追加
            addStrokeToHistory();
            break;
        case ACTION_MOVE:
            //a)Stroke追加
            mStroke.add(1, offsetX, offsetY);
            if (mEventCount == MAX_NUMBER_OF_EVENTS) {
                addStrokeToHistory();
            }
            break;
        }
        return true;
	}

    /**
     * インク消し
     *
     * @param x
     * @param y
     * @param action   ACTION_DOWN or ACTION_UP or ACTION_MOVE
     */
    public void deleteStroke(float x, float y, int action) {
	   // Erases whole strokes crossed by the eraser path. ACTION_DOWN only stores the starting
	   // point; each later event forms a segment from the previous point to the current one and
	   // tests it against every applied, valid stroke. A DOWN must come first so that mPrevPos is
	   // set.
	   if (action == ACTION_DOWN) {
	       mPrevPos = new Position(((x + mPosition.getX())/ mScaleFactor), ((y + mPosition.getY())/ mScaleFactor));

	       return;
	   }

       mCurPos = new Position(((x + mPosition.getX())/ mScaleFactor), ((y + mPosition.getY())/ mScaleFactor));

       // Only applied entries are scanned; invalid ones (already erased or hidden by a clear) and
       // non-stroke entries are skipped.
       for (int i = 0; i < mOpIndex; i++) {
           boolean hit = false;

           Operation op = mOpHistoryList.get(i);

           if (!op.isValid() || (op.getType() != 0)) {
               continue;
           }

           Stroke stroke = op.getStroke();

           ArrayList<Position> positionList = stroke.getPositionList();
           // Locked strokes are tested as one straight segment, since their points lie on one
           // line.
           switch (stroke.getInkDirection()) {
           case INK_DIR_VERTICAL:
               {
                   // A vertical stroke becomes a segment at its first point's x, spanning its
                   // smallest to largest y. It is hit if the eraser point is within the radius of
                   // either end, or if the eraser path crosses the segment.
                   Position p3 = new Position();
                   Position p4 = new Position();
                   p3.setX(positionList.get(0).getX());
                   p4.setX(positionList.get(0).getX());
                   float min = Float.MAX_VALUE;
                   float max = 0;
                   for (int j = 0; j < positionList.size(); j++) {
                       float y1 = positionList.get(j).getY();
                       if (y1 < min) {
                           min = y1;
                       }
                       if (y1 > max) {
                           max = y1;
                       }
                   }
                   p3.setY(min);
                   p4.setY(max);

                   if (checkCircleRange(mCurPos, p3, mDeletionRadius)
                           || checkCircleRange(mCurPos, p4, mDeletionRadius)) {

                       hit = true;
                   } else if (checkIntersection(mPrevPos, mCurPos, p3, p4)) {
                       hit = true;
                   }
               }
               break;
           case INK_DIR_HORIZONTAL:
               {
                   // Horizontal strokes mirror the vertical case, with y fixed from the first
                   // point and x running from smallest to largest.
                   Position p3 = new Position();
                   Position p4 = new Position();
                   p3.setY(positionList.get(0).getY());
                   p4.setY(positionList.get(0).getY());
                   float min = Float.MAX_VALUE;
                   float max = 0;
                   for (int j = 0; j < positionList.size(); j++) {
                       float x1 = positionList.get(j).getX();
                       if (x1 < min) {
                           min = x1;
                       }
                       if (x1 > max) {
                           max = x1;
                       }
                   }
                   p3.setX(min);
                   p4.setX(max);

                   if (checkCircleRange(mCurPos, p3, mDeletionRadius)
                           || checkCircleRange(mCurPos, p4, mDeletionRadius)) {

                       hit = true;
                   } else if (checkIntersection(mPrevPos, mCurPos, p3, p4)) {
                       hit = true;
                   }
               }
               break;
           case INK_DIR_NORMAL:
               {
                   // A free stroke is walked pair by pair: each point is checked against the
                   // eraser radius, and each segment to the next point against the eraser path.
                   // The last point gets only the segment test, and a single-point stroke has no
                   // pair, so it is never hit.
                   Position p3 = new Position(positionList.get(0));
                   for (int j = 0; j < positionList.size() - 1; j++) {
                       if (checkCircleRange(mCurPos, p3, mDeletionRadius)) {
                           hit = true;
                           break;
                       }

                       Position p4 = new Position(positionList.get(j+1));

                       if (checkIntersection(mPrevPos, mCurPos, p3, p4)) {
                           hit = true;
                           break;
                       }

                       p3 = p4;
                   }
               }
               break;
           default:
               break;
           }

           // Each hit cuts the redo tail, appends a type 2 entry naming the stroke, and replays
           // everything. The replay marks the stroke invalid, so it cannot be hit again. The loop
           // goes on, so one eraser move can remove several strokes, each with its own entry; the
           // new entry falls inside the loop range but is skipped as a non-stroke.
           if (hit) {
               for (int j = mOpHistoryList.size() - 1; j >= mOpIndex; j--) {
                   mOpHistoryList.remove(j);
               }
               Operation deleteOp = new Operation(2);
               deleteOp.setDeletedOperationIndex(i);
               mOpHistoryList.add(deleteOp);
               resetCanvas();
               operateHistory(mScaleFactor, ++mOpIndex);
               redraw();
           }
       }

       // The current point becomes the start of the next eraser segment.
       mPrevPos = mCurPos;
	}

    /**
    * インク全消し
    */
    public void clear() {
        // Recorded as a type 1 entry so that undo can bring the ink back. Replaying to the new
        // cursor starts at this entry, so only resetCanvas runs and every earlier entry is marked
        // invalid.
        resetCanvas();

        for (int i = mOpHistoryList.size() - 1; i >= mOpIndex; i--) {
            mOpHistoryList.remove(i);
        }
        mOpHistoryList.add(new Operation(1));
        mOpIndex++;
        operateHistory(mScaleFactor, mOpIndex);
        redraw();
    }


    // UNDO処理
    public void undo() {
        // Steps the cursor back one entry and rebuilds from scratch. The undone entry stays in the
        // list for redo until new ink, an erase or a clear cuts it off. Undoing a delete entry
        // redraws the erased stroke.
        if (!isUndoable()) {
            return;
        }
        resetCanvas();
        operateHistory(mScaleFactor, --mOpIndex);
        redraw();
    }

    // REDO処理
    public void redo() {
        // Reapplies the next entry by advancing the cursor and replaying everything up to it.
        if (!isRedoable()) {
            return;
        }
        resetCanvas();
        operateHistory(mScaleFactor, ++mOpIndex);
        redraw();
    }

    // インク操作履歴リスト復帰(通常再生で指定)
    public boolean setOperationHistory(ArrayList<Operation> opHistoryList) {
        // Loads a history with every entry applied.
        return setOperationHistory(opHistoryList, opHistoryList.size());
    }

    // インク操作履歴リスト復帰
    public boolean setOperationHistory(ArrayList<Operation> opHistoryList, int opIndex) {
        // Counts recorded points over stroke entries only. A history holding more than twice
        // MAX_NUMBER_OF_EVENTS (32768 points) is refused, and nothing changes. On success
        // mEventCount takes that count, so a history over 16384 points leaves no room for further
        // drawInk calls. opIndex is used as given and must lie between 0 and the list size.
        int count = 0;
        for (int i = 0; i < opHistoryList.size(); i++) {
            Operation op = opHistoryList.get(i);
            if (op.getType() != 0) {
                continue;
            }
            Stroke stroke = new Stroke(op.getStroke());
            count += stroke.getActionList().size();
        }

        if (count <= MAX_NUMBER_OF_EVENTS * 2) {
        	// Contents are copied into the existing list; setOpHistoryList instead adopts the
        	// caller's list itself. The copy is taken first, so this canvas's own list can be
        	// passed back.
        	ArrayList<Operation> ops = new ArrayList<Operation>(opHistoryList);
        	mOpHistoryList.clear();
        	mOpHistoryList.addAll(ops);
        	mOpIndex = opIndex;
            resetCanvas();
            operateHistory(mScaleFactor, mOpIndex);
            redraw();
            mEventCount = count;
            return true;
        }
        return false;
    }

    // インク操作履歴リスト初期化
    public void resetOperationHistory() {
        // Empties the history without touching the canvas, redrawing or resetting mEventCount.
        mOpHistoryList.clear();
        mOpIndex = 0;
    }

	// Undo可否問い合わせ
    public boolean isUndoable() {
        // True while at least one entry is applied.
        return mOpIndex > 0;
    }

	// Redo可否問い合わせ
    public boolean isRedoable() {
        // True while entries remain past the cursor.
        return mOpIndex < mOpHistoryList.size();
    }

    // 操作履歴有り無し問い合わせ
    public boolean hasOperation() {
        // Counts undone entries too, so this stays true after everything has been undone.
        return !mOpHistoryList.isEmpty();
    }

	/**
	 * Drops the paint references and empties the history after the superclass has handled the
	 * disposal.
	 */
	@Override
	public void widgetDisposed(DisposeEvent e) {
		super.widgetDisposed(e);

		for (int i = 0; i < mPaints.length; i++) {
		    mPaints[i] = null;
	    }

        mOpHistoryList.clear();
	}



/**
 * インクを1ステップ分表示するStepr
 * 1ステップは各ストロークの座標1つ1つの遷移を指す
 * 1回進むたびに次のストロークのインデックスと、前回のポジションを返す
 *
 * @param stroke
 * @param posIndex ストロークの座標リストのインデックス
 * @param pos 前回の座標 mXpos,mYpos,sXpos,sYposの順番で格納されている
 * @return posIndex 次のストロークの座標リストのインデックス
 *
 */
    protected int positionStep(Stroke stroke, int posIndex, ArrayList<Float> pos) {

        // Draws one recorded point of a stroke, for step-by-step playback. Paints are built anew
        // on each call, and the drawing state travels in pos, so the caller must pass the same
        // four-entry list back into the next call. Coordinates and width are scaled by
        // mScaleFactor, and no offset is added.
        SWTHandWritingPaint[] paints = new SWTHandWritingPaint[3];
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new SWTHandWritingPaint();
            paints[i].setDither(true);
            paints[i].setAntiAlias(true);
        }
        paints[INK_MODE_PEN].setXfermode(SWTHandWritingPaint.XFERMODE_SRC_OVER);
        paints[INK_MODE_PEN].setStrokeJoin(SWTHandWritingPaint.JOIN_ROUND);
        paints[INK_MODE_PEN].setStrokeCap(SWTHandWritingPaint.CAP_ROUND);
        paints[INK_MODE_ERASER].setXfermode(SWTHandWritingPaint.XFERMODE_CLEAR);
        paints[INK_MODE_ERASER].setStrokeJoin(SWTHandWritingPaint.JOIN_ROUND);
        paints[INK_MODE_ERASER].setStrokeCap(SWTHandWritingPaint.CAP_ROUND);
        paints[INK_MODE_MARKER].setXfermode(SWTHandWritingPaint.XFERMODE_DST_ATOP);
        paints[INK_MODE_MARKER].setStrokeJoin(SWTHandWritingPaint.JOIN_BEVEL);
        paints[INK_MODE_MARKER].setStrokeCap(SWTHandWritingPaint.CAP_BUTT);
        paints[INK_MODE_MARKER].setAntiAlias(false);

        float mXpos = 0;
        float mYpos = 0;
        float sXpos = 0;
        float sYpos = 0;
        int inkMode = 0;
        int inkDir = 0;

        mXpos = pos.get(0);
        mYpos = pos.get(1);
        sXpos = pos.get(2);
        sYpos = pos.get(3);

        inkMode = stroke.getInkMode();
        inkDir = stroke.getInkDirection();

        int action = stroke.getActionList().get(posIndex);
        paints[inkMode].setColor(new Color( stroke.getInkColor()));
        paints[inkMode].setStrokeWidth( stroke.getInkWidth() * mScaleFactor);
        Position position = stroke.getPositionList().get(posIndex);
        float x = position.getX() * mScaleFactor;
        float y = position.getY() * mScaleFactor;
        float eX = 0;
        float eY = 0;

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        float inset = 0;

        //アクションに応じて描画 (0=DOWN, 1=MOVE, 2=UP)
        switch (action) {
        case 0:
            if (inkMode != INK_MODE_MARKER) {
                paints[inkMode].drawLine(this, x, y, x, y);
            }
            inset = (paints[inkMode].getStrokeWidth() / 2f) + 1f;
            left = (int) (x - inset);
            top = (int) (y - inset);
            right = (int) (x + inset);
            bottom = (int) (y + inset);
            mXpos = x;
            sXpos = x;
            mYpos = y;
            sYpos = y;
            break;
        case 1:
            // Same direction lock as replay: the locked coordinate keeps the last point's value
            // before the midpoint is taken.
            switch (inkDir) {
            case INK_DIR_VERTICAL:
                x = mXpos;
                break;
            case INK_DIR_HORIZONTAL:
                y = mYpos;
                break;
            case INK_DIR_NORMAL:
            default:
                break;
            }

            eX = (x + mXpos) / 2;
            eY = (y + mYpos) / 2;
            if (inkMode == INK_MODE_MARKER) {
                paints[inkMode].drawLine(this, mXpos, mYpos, x, y);
            } else {
                paints[inkMode].drawQuad(this, sXpos, sYpos, mXpos, mYpos, eX, eY);
            }
            inset = (paints[inkMode].getStrokeWidth() / 2f) + 1f;
            left = (int) (Math.min(Math.min(sXpos, mXpos), eX) - inset);
            top = (int) (Math.min(Math.min(sYpos, mYpos), eY) - inset);
            right = (int) (Math.max(Math.max(sXpos, mXpos), eX) + inset);
            bottom = (int) (Math.max(Math.max(sYpos, mYpos), eY) + inset);
            sXpos = eX;
            sYpos = eY;
            mXpos = x;
            mYpos = y;
            break;
        case 2:
            switch (inkDir) {
            case INK_DIR_VERTICAL:
                x = mXpos;
                break;
            case INK_DIR_HORIZONTAL:
                y = mYpos;
                break;
            case INK_DIR_NORMAL:
            default:
                break;
            }
            if (inkMode == INK_MODE_MARKER) {
                paints[inkMode].drawLine(this, mXpos, mYpos, x, y);
            } else {
                paints[inkMode].drawLine(this, sXpos, sYpos, x, y);
            }
            inset = (paints[inkMode].getStrokeWidth() / 2f) + 1f;
            left = (int) (Math.min(sXpos, mXpos) - inset);
            top = (int) (Math.min(sYpos, mYpos) - inset);
            right = (int) (Math.max(sXpos, mXpos) + inset);
            bottom = (int) (Math.max(sYpos, mYpos) + inset);
            break;
        }

        // The updated state is written back into the caller's list in the order it was read.
        pos.clear();
        pos.add(mXpos);
        pos.add(mYpos);
        pos.add(sXpos);
        pos.add(sYpos);

        //次のインデックスへ
        posIndex ++;
        // After the last point the index wraps to 0, so a return of 0 tells the caller this stroke
        // is finished.
        if (posIndex >= stroke.getPositionList().size()) {
            posIndex = 0;
        }

        redraw(left, top, right, bottom, false);

        return posIndex;
    }
}
