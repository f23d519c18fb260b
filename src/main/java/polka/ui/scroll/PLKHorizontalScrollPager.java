/*
 * A horizontal scroll view that snaps to whole pages, each as wide as the view, and reports the
 * current page index. Each touch goes first to a gesture detector; otherwise the handler records
 * the X position at the first move after a down and, on release, moves one page if the finger
 * travelled more than a tenth of the view width, keeping the index within 0 to maxItem-1.
 * initialize resets the page state for a page count, and scrollToPage jumps directly to a page.
 * The listener receives the page index after jumps and after every touch event that reaches the
 * switch.
 */
package polka.ui.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import java.util.EventListener;

public class PLKHorizontalScrollPager extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener
{
    /**
     * Used only by onFling, as pixels of travel and pixels per second of velocity.
     */
    private static final int SWIPE_MIN_DISTANCE = 300;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    /**
     * The view width divided by this gives the drag threshold, for example 1080 px / 10 = 108 px.
     */
    private static final int SWIPE_PAGE_ON_FACTOR = 10;

    /**
     * The interface that receives callbacks of changes in the scroll view's state.
     *
     */
    public interface Listener extends EventListener
    {
        void onPagerScroll(int position);
    }

    private Listener listener = null;
    /**
     * Page count. The last valid index is maxItem-1, and with 0 or 1 pages the index never moves
     * by touch.
     */
    private int maxItem = 0;
    /**
     * Scroll offset of the active page in pixels, always activeItem times the page width when it
     * is set.
     */
    private int scrollTo = 0;
    private int activeItem = 0;
    private float prevTouchX = 0;
    private float currentTouchX;
    /**
     * Stays true until the first MOVE of a gesture records prevTouchX, and is set again on DOWN,
     * UP and page jumps.
     */
    private boolean start = true;
    private boolean flingDisable = true;

    /**
     * Sees every touch before the switch in onTouch, with this view as its own gesture listener.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);

    public PLKHorizontalScrollPager(Context context)
    {
        super(context);
        setOnTouchListener(this);
    }

    public PLKHorizontalScrollPager(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setOnTouchListener(this);
    }

    public PLKHorizontalScrollPager(Context context, AttributeSet attributeSet, int i)
    {
        super(context, attributeSet, i);
        setOnTouchListener(this);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Resets to page 0 without notifying the listener. The page count must be set before swiping,
     * because it bounds the forward move.
     */
    public void initialize(int maxItem)
    {
        scrollTo(0,0);
        this.maxItem = maxItem;
        prevTouchX = 0;
        scrollTo = 0;
        activeItem = 0;
        start = true;
    }

    /**
     * The page is not checked against maxItem. The measured width is used, so before layout it is
     * 0 and the view scrolls to offset 0.
     */
    public void scrollToPage(int newPage)
    {
        start = true;
        activeItem = newPage;
        scrollTo = activeItem * getMeasuredWidth();
        smoothScrollTo(scrollTo, 0);
        if (listener != null)
            listener.onPagerScroll(activeItem);
    }

    /**
     * If the detector consumes the event, the switch and the listener call are skipped.
     */
    @Override public boolean onTouch(View view, MotionEvent event)
    {
        if (gestureDetector.onTouchEvent(event))
            return true;

        // Otherwise go ahead and process the event in the normal fashion
        Boolean result = gestureDetector.onTouchEvent(event);
        // Raw screen X of the finger, compared later with the position at the first move.
        int touchX = (int) event.getRawX();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Each touch starts from its own point, so a release with no move (a tap, or a
                // gesture cancelled before it moved) compares with this and not with an old swipe.
                prevTouchX = touchX;
                start = true;
                break;
            }

            // Example with a width of 1080 and a threshold of 108: the first move is at 790 and
            // the release at 600, so 790 - 600 = 190 > 108 and the view advances a page unless it
            // is on the last one, then scrolls to 1080.
            case MotionEvent.ACTION_UP:
            {
                start = true;
                currentTouchX = touchX;

                // Measures the touched view, which is this view because the constructors register
                // it as its own touch listener.
                int pageWidth = view.getMeasuredWidth();
                int swipeMinDistance = pageWidth/SWIPE_PAGE_ON_FACTOR;

                if (prevTouchX - currentTouchX  > swipeMinDistance)
                {
                    if (activeItem < maxItem-1)
                        activeItem++;
                }
                else if (currentTouchX - prevTouchX > swipeMinDistance)
                {
                    if (activeItem > 0)
                        activeItem--;
                }

                // Runs even when the page did not change, so a short drag snaps back to the
                // current page.
                scrollTo = activeItem * pageWidth;
                smoothScrollTo(scrollTo, 0);
                result = true;

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // The swipe origin is taken from the first MOVE after the touch went down.
                if (start)
                {
                    prevTouchX = touchX;
                    start=false;
                }
            }

            default:
                break;
        }

        // Fires for DOWN and MOVE as well, so the listener can receive the same index many times
        // in one gesture.
        if (listener != null)
            listener.onPagerScroll(activeItem);

        return result;
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // While flingDisable is true, flings are ignored and paging happens only in the UP branch
        // of onTouch.
        if (flingDisable)
            return false;

        if(e1 == null || e2 == null)
            return false;

        boolean result = false;
        float swipeLeft = e1.getX() - e2.getX();
        float swipeRight = e2.getX() - e1.getX();

        // Example: a 400 px leftward drag at 500 px/s passes both thresholds of 300 and advances
        // one page.
        if (swipeLeft > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {
            if (activeItem < maxItem-1) activeItem++;
            result = true;
        }
        else if (swipeRight > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        {
            if (activeItem > 0) activeItem--;
            result = true;
        }

        scrollTo = activeItem * getMeasuredWidth();
        smoothScrollTo(0, scrollTo);
        return result;
    }

    public void addOnLayoutChangeListener(ViewTreeObserver.OnPreDrawListener changeListener) { } // intentionally does nothing

    /**
     * These callbacks return false, so the detector does not consume down, tap or scroll events,
     * and they reach the switch in onTouch.
     */
    @Override public void onLongPress(MotionEvent e) { }
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
    @Override public boolean onDown(MotionEvent e) { return false; }
    @Override public void onShowPress(MotionEvent e) { }
    @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
}
