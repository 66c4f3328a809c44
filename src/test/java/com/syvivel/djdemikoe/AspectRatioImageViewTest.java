/*
 * Checks that the track-state image from the track row layout takes its measured width from an
 * exact height scaled by its drawable's aspect ratio. The image is inflated from the real row
 * layout and given a drawable of known intrinsic size. It is then measured with a fixed height and
 * an open width.
 */
package com.syvivel.djdemikoe;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	@Test
	public void widthFollowsTheDrawableFromTheExactHeight()
	{
		View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio_track_row, null);
		AspectRatioImageView image = row.findViewById(R.id.track_state);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(40);
		drawable.setIntrinsicHeight(20);
		image.setImageDrawable(drawable);

		// The height is EXACTLY 30 and the width is UNSPECIFIED. With a 40 by 20 drawable the
		// ratio is 2, so the width must come out as 30 × 2 = 60.
		image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));

		assertEquals(30, image.getMeasuredHeight());
		assertEquals(60, image.getMeasuredWidth());
	}
}
