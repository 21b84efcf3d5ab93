/*
 * Draws the face being built as stacked bitmaps taken from the FaceFeatureSet owned by the hosting
 * CharacterCreatorActivity, and hands the rendered result out for saving. setup reads that shared
 * set through the context, so the view works only inside that activity; the layout editor skips
 * setup and gets a fixed 200 by 200 box. The view sizes itself as a square matching the face
 * bitmap's height.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class CharacterCreatorImageView extends View
{

	private final static String TAG = "Custom ImageView";

	protected Paint paint;
	protected DisplayMetrics metrics;
	protected FaceFeatureSet featureSet;
	protected Bitmap characterImage;

	public CharacterCreatorImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (!isInEditMode())
		{
			setup(context);
		}
	}

	public CharacterCreatorImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode())
		{
			setup(context);
		}
	}

	public CharacterCreatorImageView(Context context)
	{
		super(context);
		if (!isInEditMode())
		{
			setup(context);
		}
	}

	protected void setup(Context context)
	{
		// Lets getImage return the last rendered frame of this view.
		this.setDrawingCacheEnabled(true);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		CharacterCreatorActivity activity = (CharacterCreatorActivity) context;
		featureSet = activity.getFeatureSet();
		metrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (!this.isInEditMode())
		{
			// All layers are drawn at the origin in this order, so later ones cover earlier ones:
			// face lowest, hair on top.
			canvas.drawBitmap(featureSet.getFace(), 0, 0, paint);
			canvas.drawBitmap(featureSet.getMouth(), 0, 0, paint);
			canvas.drawBitmap(featureSet.getNose(), 0, 0, paint);
			canvas.drawBitmap(featureSet.getEyes(), 0, 0, paint);
			canvas.drawBitmap(featureSet.getHair(), 0, 0, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (this.isInEditMode())
		{
			setMeasuredDimension(200, 200);
		}
		else
		{

			Log.d(TAG, MeasureSpec.toString(widthMeasureSpec));
			Log.d(TAG, MeasureSpec.toString(heightMeasureSpec));

			// We want the image to be square
			int bitmapSize = featureSet.getFace().getHeight();

			setMeasuredDimension(bitmapSize, bitmapSize);
		}
	}

	protected Bitmap getImage()
	{
		return this.getDrawingCache();
	}
}
