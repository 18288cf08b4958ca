/*
 * Measures an AspectRatioImageView that shows a 200x100 bitmap under several aspectMatch settings
 * and measure specs, and compares the measured size as a "WxH" string. The first test matches by
 * width, by height and inside both; the second adds targetView and widthRatio and checks that only
 * a real ancestor with that id limits the size.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One set-up activity is the context for every view and, in the second test, the window that
     * hosts one.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view showing a 200x100 image. */
    private AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static AttributeSetBuilder match(String which) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, which);
    }

    /**
     * Both measured sides go into one string, so a single assertEquals checks width and height
     * together.
     */
    private static String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void followsTheImagesAspectByWidthByHeightOrInsideBoth() {
        // A fixed width of 300 and the 2:1 image give 300*100/200 = 150 high, with room under the
        // 1000 AT_MOST height; matching by height at 150 gives the same 300 wide.
        assertEquals("300x150", measure(view(match("width")), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        assertEquals("300x150", measure(view(match("height")), 1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY));
        // Fitting inside an exact 300x300 box keeps the full width and shrinks the height to 150.
        assertEquals("300x150", measure(view(match("width|height")), 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
    }

    @Test
    public void anAncestorLimitsTheSizeAndATargetThatIsNoAncestorIsIgnored() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.toolbar);
        AspectRatioImageView limited = view(match("width|height").addAttribute(R.attr.targetView, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5"));
        ancestor.addView(limited);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The width is expected to drop to 200, half the ancestor's 400, and the height follows
        // the image to 100.
        assertEquals("200x100", measure(limited, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));

        // In a window, the walk up ends at the root's parent, which is not a view.
        FrameLayout content = new FrameLayout(activity);
        AspectRatioImageView notLimited = view(match("width|height").addAttribute(R.attr.targetView, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5"));
        content.addView(notLimited);
        activity.setContentView(content);
        assertEquals("300x150", measure(notLimited, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
    }
}
