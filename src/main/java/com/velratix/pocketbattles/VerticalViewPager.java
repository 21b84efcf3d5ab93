/*
 * Makes ViewPager page vertically by mirroring each touch across the diagonal before ViewPager
 * sees it, so a drag along y drives its x scroll, while the transformer moves every page from its
 * horizontal slot to the matching vertical one.
 */
package com.velratix.pocketbattles;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages vertically: an upward swipe shows the next page and a downward swipe the
 * previous one. The touch events are handed to ViewPager with x and y swapped, and the pages are
 * laid out one above the other by a PageTransformer.
 */
public class VerticalViewPager extends ViewPager
{
	public VerticalViewPager(Context context)
	{
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * Undoes ViewPager's horizontal offset of each page and moves it up or down by the same
	 * fraction of the height instead.
	 */
	private static class VerticalPageTransformer implements ViewPager.PageTransformer
	{
		@Override
		public void transformPage(View page, float position)
		{
			// Position 1, the next page, is shifted left by one width to cancel ViewPager's offset
			// and down by one height, so it sits just below the shown page.
			page.setTranslationX(page.getWidth() * -position);
			page.setTranslationY(page.getHeight() * position);
		}
	}

	// Swaps the event's x and y, scaled to the view's size, so ViewPager reads a vertical drag as
	// a horizontal one.
	private MotionEvent swapXY(MotionEvent ev)
	{
		float width = getWidth();
		float height = getHeight();
		float newX = (ev.getY() / height) * width;
		float newY = (ev.getX() / width) * height;
		ev.setLocation(newX, newY);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// Hand the event back to the children as it came.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return super.onTouchEvent(swapXY(ev));
	}
}
