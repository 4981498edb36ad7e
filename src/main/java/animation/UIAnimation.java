/*
 * Static helpers that run Android view animations: fading one view in or out, switching between
 * two groups by sliding and fading their children in a staggered order, and shaking a view
 * sideways. Each animation starts at once on its views. A fading-out view, or an outgoing group,
 * is set to GONE by a listener when its animation ends, and the caller gets no completion
 * callback.
 */
package animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class UIAnimation {
	
	/**
	 * Same as the four-argument form with a 500 ms fade.
	 */
	public static void SetViewVisibility(int delay, final View view, boolean visibility) {
		SetViewVisibility(delay, view, visibility, 500);
	}

	public static void SetViewVisibility(int delay, final View view, boolean visibility, int duration) {
		// The view is made visible first even when fading out, so a view that is GONE still shows
		// the fade; hiding it again is left to the listener below.
		view.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(visibility ? 0 : 1, visibility ? 1 : 0);
		anim.setDuration(duration);
		anim.setStartOffset(delay);
		// Fill before and after hold the start alpha during the delay and the end alpha once done,
		// so a fading-in view does not show at full opacity before its offset runs out.
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		
		if (!visibility) {
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Attached only when hiding, so the view stops taking layout space once it is
					// fully transparent.
					view.setVisibility(View.GONE);
				}
			});
		}
		view.startAnimation(anim);
	}

	/**
	 * Either group may be null, but each child of a non-null group must be a ViewGroup, or the
	 * casts below throw ClassCastException.
	 */
	public static void SwitchGroups(int delay, final ViewGroup group_in, final ViewGroup group_out, boolean isBack) {
		
		if (group_in != null)
			group_in.setVisibility(View.VISIBLE);
		
		if (group_out != null)
			group_out.setVisibility(View.VISIBLE);

		AnimationSet anim;
		Animation anim_trans, anim_fade;

		Animation last_anim = null;
		// Distance in multiples of each child's own width, so children start or end two widths off
		// to the side.
		float dist = 2.0f;
		
		// Incoming children wait until the outgoing ones have begun leaving: with delay 100 and 4
		// outgoing children this is 100 + 4*50 + 250 = 550 ms.
		int move_in_delay = delay + (group_out == null ? 0 : group_out.getChildCount()*50 + 250);
		
		if (group_in != null) {
			for (int i = 0;i < group_in.getChildCount();i++) {
				// false lets each animation in the set keep its own interpolator instead of
				// sharing one.
				anim = new AnimationSet(false);
				anim_fade = new AlphaAnimation(0, 1);
				anim_fade.setDuration(500);
				anim.addAnimation(anim_fade); 
				// When going back, incoming children slide in from the left; otherwise they slide
				// in from the right.
				anim_trans = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, isBack ? -dist : dist, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				anim_trans.setInterpolator(new DecelerateInterpolator());
				anim_trans.setDuration(500);
				anim.addAnimation(anim_trans);
				anim.setFillAfter(true);
				anim.setFillBefore(true);
				// Staggered by 50 ms per child: with a 550 ms base, children 0, 1 and 2 start at
				// 550, 600 and 650 ms.
				anim.setStartOffset(i * 50 + move_in_delay);
				ViewGroup itemview = (ViewGroup)group_in.getChildAt(i);
				itemview.startAnimation(anim);
				
				last_anim = anim;
			}
		}
		
		if (group_out != null) {
			for (int i = 0;i < group_out.getChildCount();i++) {
				anim = new AnimationSet(false);
				anim_fade = new AlphaAnimation(1, 0);
				anim_fade.setDuration(500);
				anim.addAnimation(anim_fade); 
				anim_trans = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, isBack ? dist : -dist,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				anim_trans.setInterpolator(new AccelerateInterpolator());
				anim_trans.setDuration(500);
				anim.addAnimation(anim_trans);
				anim.setFillAfter(true);
				anim.setFillBefore(true);
				// Reverse stagger, so the last child leaves first: with 4 children and delay 100,
				// child 3 starts at 150 ms and child 0 at 300 ms.
				anim.setStartOffset((group_out.getChildCount() - i) * 50 + delay);
				ViewGroup itemview = (ViewGroup)group_out.getChildAt(i);
				itemview.startAnimation(anim);
				
				// Child 0 is the last outgoing child to start, so its animation replaces any
				// incoming one as the one whose end hides group_out.
				if (i == 0)
					last_anim = anim;
			}
		}

		if (last_anim != null) {
			last_anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation)
				{

				}
				public void onAnimationRepeat(Animation animation)
				{

				}
				public void onAnimationEnd(Animation animation)
				{
					
					if (group_out != null)
						group_out.setVisibility(View.GONE);
				}
			});
		}
	}

	public static void Shake(View view) {
		// Offsets are absolute pixels, not relative to the view; the CycleInterpolator swings
		// between them three times in 300 ms.
		Animation anim = new TranslateAnimation(-5.0f, 5.0f, 0.0f, 0.0f);
		anim.setDuration(300);
		anim.setInterpolator(new CycleInterpolator(3));
		view.startAnimation(anim);
	}
}
