/*
 * Draws a row of page titles for a ViewPager and keeps it in step with the pager's scrolling.
 * setViewPager registers the view as the pager's page-change listener, so the three page callbacks
 * update mCurrentPage and mPageOffset, redraw, and pass each event on to the listener given
 * through setOnPageChangeListener. onDraw places the titles from those two fields and the adapter,
 * which must implement TitleProvider. onTouchEvent turns a tap into a page change or a centre-item
 * callback. setViewPager must be called before setCurrentItem, and before any touch once there are
 * pages, since those use mViewPager directly.
 */
package it.torrovia.lite.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of page titles above a ViewPager: the current page's title in the centre, its neighbours at
 * the sides, the current one marked by the footer style. It follows the pager's swipes; a tap on a
 * side title selects that page, a tap on the centre title calls the listener.
 */
public class TitlePageIndicator extends View implements PageIndicator {

    public enum IndicatorStyle { None, Triangle, Underline }

    public interface OnCenterItemClickListener {
        void onCenterItemClick(int position);
    }

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnCenterItemClickListener mCenterItemClickListener;
    private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.None;
    /**
     * This is the page at the left of the current swipe. With mPageOffset (0 to under 1) it gives
     * the fractional scroll position, so page 2 with offset 0.25 is a quarter of the way from page
     * 2 to page 3.
     */
    private int mCurrentPage;
    private float mPageOffset;

    private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFooter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaintText.setTextSize(15 * mDensity);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintFooter.setColor(0xFF33B5E5);
        mPaintFooter.setStrokeWidth(2 * mDensity);
    }

    public void setFooterIndicatorStyle(IndicatorStyle indicatorStyle) {
        mFooterIndicatorStyle = indicatorStyle;
        invalidate();
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        mCenterItemClickListener = listener;
    }

    private int getCount() {
        // No pager, or a pager with no adapter, counts as zero pages, which makes onDraw and
        // onTouchEvent do nothing.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    private String getTitle(int position) {
        // The adapter is cast here, so an adapter that does not implement TitleProvider throws
        // ClassCastException at the first draw.
        return ((TitleProvider) mViewPager.getAdapter()).getTitle(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is one line of text plus 12 dp, and resolveSize lets an exact or smaller
        // at-most height win. The width takes whatever size the parent's spec gives.
        int height = (int) (mPaintText.getFontSpacing() + 12 * mDensity);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float footer = 4 * mDensity;
        // ascent is negative, so this centres the text vertically in the space above the 4 dp
        // footer band.
        float baseline = (height - footer - mPaintText.ascent() - mPaintText.descent()) / 2;
        // A page sits half a width away from its neighbour and slides with the swipe offset.
        for (int i = Math.max(0, mCurrentPage - 1); i <= Math.min(count - 1, mCurrentPage + 2); i++) {
            // With width 400, mCurrentPage 2 and offset 0.25, page 3 lands at 200 + 0.75 * 200 =
            // 350 and page 1 at 200 - 1.25 * 200 = -50, partly off screen. The loop from current-1
            // to current+2 covers every title that can be visible during a swipe.
            float x = width / 2 + (i - mCurrentPage - mPageOffset) * width / 2;
            // The highlighted title is the page nearest the scroll position: page 2 with offset
            // 0.25 keeps page 2, while offset 0.6 switches to page 3.
            boolean current = i == Math.round(mCurrentPage + mPageOffset);
            mPaintText.setFakeBoldText(current);
            mPaintText.setColor(current ? 0xFF000000 : 0xFF888888);
            canvas.drawText(getTitle(i), x, baseline, mPaintText);
        }
        canvas.drawLine(0, height - 1, width, height - 1, mPaintFooter);
        if (mFooterIndicatorStyle == IndicatorStyle.Underline) {
            // The underline is as wide as the current page's title plus 6 dp on each side, and
            // fills the 4 dp footer band.
            float half = mPaintText.measureText(getTitle(mCurrentPage)) / 2 + 6 * mDensity;
            canvas.drawRect(width / 2 - half, height - footer, width / 2 + half, height, mPaintFooter);
        } else if (mFooterIndicatorStyle == IndicatorStyle.Triangle) {
            Path path = new Path();
            // The triangle has its tip 8 dp above the bottom and a 16 dp base centred under the
            // middle title.
            path.moveTo(width / 2, height - footer * 2);
            path.lineTo(width / 2 + footer * 2, height);
            path.lineTo(width / 2 - footer * 2, height);
            path.close();
            canvas.drawPath(path, mPaintFooter);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) {
            // Returning false when there are no pages lets the touch go to other views. Otherwise
            // every event is claimed, so the view still receives the ACTION_UP.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The width is split into thirds. At 300 px, a tap at x 50 goes back a page, a tap at
            // 250 goes forward, and a tap at 150 calls the centre listener. A side tap on the
            // first or last page does nothing.
            float third = getWidth() / 3f;
            if (event.getX() < third && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > 2 * third && mCurrentPage < getCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            } else if (event.getX() >= third && event.getX() <= 2 * third && mCenterItemClickListener != null) {
                mCenterItemClickListener.onCenterItemClick(mCurrentPage);
            }
        }
        return true;
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        // This replaces any listener already on the pager. Other code receives the events through
        // setOnPageChangeListener, and this class forwards them there.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The selected page is applied only when no swipe is under way. Mid-swipe, position 3
        // combined with the old offset 0.6 would draw as 3.6 until the next scroll callback.
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // When scrolling stops, the row is snapped to the pager's item with no offset.
            mCurrentPage = mViewPager.getCurrentItem();
            mPageOffset = 0;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
