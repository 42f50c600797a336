/*
 * Fixed-capacity store of floats whose mean covers at most the last capacity values. Its methods
 * are synchronized so inserts and reads from different threads do not interleave.
 */
package fendelor.statistic.helper;

/**
 * Fixed-size buffer of floats; a full buffer overwrites its oldest value.
 */
public class RingBuffer {
	private float[] mData;
	private int mNext;
	private int mSize;

	public RingBuffer(int capacity) {
		mData = new float[capacity];
	}

	public synchronized void insertElement(float value) {
		mData[mNext] = value;
		// Example with capacity 3: after four inserts mNext is 1, slot 0 holds the fourth value,
		// and slots 1 and 2 hold the second and third.
		mNext = (mNext + 1) % mData.length;
		if (mSize < mData.length) {
			mSize++;
		}
	}

	public synchronized float calcMean() {
		// An empty buffer gives 0.
		if (mSize == 0) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < mSize; i++) {
			sum += mData[i];
		}
		return (float) (sum / mSize);
	}

	public int calcMeanInt() {
		// The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
		return (int) calcMean();
	}

	public synchronized void deleteElements() {
		// The old floats stay in the array but are ignored because mSize is 0.
		mNext = 0;
		mSize = 0;
	}
}
