package fendelor.gui;

/**
 * Maps an animation's progress (0..1) onto a value between start and end.
 */
public class AnimationValueTranslator {
	private int mStart;
	private int mEnd;

	public AnimationValueTranslator(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	public int getValue(double progress) {
		return mStart + (int)((mEnd - mStart) * progress);
	}
}
