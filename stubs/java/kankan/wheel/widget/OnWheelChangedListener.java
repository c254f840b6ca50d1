/*
 * Stand-in for the android-wheel library's OnWheelChangedListener: told of each change of a
 * WheelView's current item.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
