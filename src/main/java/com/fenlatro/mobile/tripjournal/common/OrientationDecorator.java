/*
 * Applies left or right variants of view properties to an activity, depending on whether its
 * activityIndex is even or odd. Callers register OrientationValue entries, each pairing a view id
 * and an OrientationElement with a left and a right value. updateOrientation looks up each view,
 * skips ids not found, and lets the element write the chosen value. The values are untyped, so
 * each must match what its element casts to.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OrientationDecorator {

	/**
	 * Compared against activityIndex % 2; both are public and not final.
	 */
	public static int RIGHT = 1;
	public static int LEFT = 0;

	private List<OrientationValue> orientationValues = new ArrayList<OrientationValue>();

	public void addOrientation(OrientationValue orientationValue) {
		orientationValues.add(orientationValue);
	}

	public void updateOrientation(BaseActivity view) {
		// Even indexes use left values and odd indexes right ones, so index 3 gives 1 and the
		// right values; a negative odd index gives -1, which also takes the right branch.
		int locationOrientation = (view.activityIndex % 2);
		for (OrientationValue orientationEntry : orientationValues) {
			View subView = view.findViewById(orientationEntry.targetViewId);
			if (subView != null) {
				if (LEFT == locationOrientation) {
					orientationEntry.element.setValue(subView, orientationEntry.leftValue);
				} else {
					orientationEntry.element.setValue(subView, orientationEntry.rightValue);
				}
			}
		}
	}

	/**
	 * Entries are applied in the order they were added.
	 */
	public static class OrientationValue {

		public OrientationValue(int targetViewId,
		                        OrientationElement element, Object leftValue,
		                        Object rightValue) {
			this.targetViewId = targetViewId;
			this.element = element;
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		public int targetViewId;
		public OrientationElement element;
		public Object leftValue;
		public Object rightValue;

	}

	public static enum OrientationElement {
		IMG_SRC {
			@Override
			void setValue(View view, Object concreteValue) {
				// Sets an image resource only on ImageView targets and needs an Integer resource
				// id; other views are left unchanged.
				if (view instanceof ImageView) {
					((ImageView) view).setImageResource((Integer) concreteValue);
				}
			}
		},
		BACKGROUND {
			@Override
			void setValue(View view, Object concreteValue) {
				// Applies to any view; a non-Integer value throws ClassCastException at the cast.
				view.setBackgroundResource((Integer) concreteValue);
			}
		},
		GRAVITY {
			@Override
			void setValue(View view, Object concreteValue) {
				// Applies only to RelativeLayout and TextView targets; other views keep their
				// gravity.
				if (view instanceof RelativeLayout) {
					((RelativeLayout) view).setGravity((Integer) concreteValue);
				}
				if (view instanceof TextView) {
					((TextView) view).setGravity((Integer) concreteValue);
				}
			}
		},
		LAYOUT_ANIMATION {
			@Override
			void setValue(View view, Object concreteValue) {
				if (view instanceof RelativeLayout) {
					// Expects an Animation value and replaces the RelativeLayout's layout
					// animation with one that runs children in normal order with no delay between
					// them.
					LayoutAnimationController controller = new LayoutAnimationController(
							(Animation) concreteValue);
					controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
					controller.setDelay(0f);
					((RelativeLayout) view).setLayoutAnimation(controller);
				}
			}
		},
		LEFT_PADDING {
			@Override
			void setValue(View view, Object concreteValue) {
				// Changes only the left padding and keeps the other three sides.
				view.setPadding((Integer) concreteValue, view.getPaddingTop(),
						view.getPaddingRight(), view.getPaddingBottom());
			}
		},
		RIGHT_PADDING {
			@Override
			void setValue(View view, Object concreteValue) {
				// Changes only the right padding and keeps the other three sides.
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
						(Integer) concreteValue, view.getPaddingBottom());
			}
		},
		LEFT_PADDING_MARGIN {
			@Override
			void setValue(View view, Object concreteValue) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				// Writes the margin into the view's existing layout params object, and only when
				// that object supports margins; other views are left unchanged.
				if (params instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) params).leftMargin = (Integer) concreteValue;
				}
			}
		},
		RIGHT_PADDING_MARGIN {
			@Override
			void setValue(View view, Object concreteValue) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				// Same as the left margin, for the right side.
				if (params instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) params).rightMargin = (Integer) concreteValue;
				}
			}
		};

		/**
		 * Each constant supplies its own way of writing the value to the view.
		 */
		abstract void setValue(View view, Object concreteValue);

	}

}
