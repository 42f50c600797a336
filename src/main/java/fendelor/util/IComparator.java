package fendelor.util;

/** Orders two objects for MathUtil.mergeSort: negative, zero or positive. */
public interface IComparator {
	int compare(Object o1, Object o2);
}
