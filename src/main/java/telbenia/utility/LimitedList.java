package telbenia.utility;

import java.util.ArrayList;

/**
 * List of the latest items, newest first: add puts the item at index 0 and drops the oldest
 * once there are more than the limit.
 */
public class LimitedList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * A limit of 0 keeps nothing, because the item just put at index 0 is then removed again.
	 */
	private final int limit;

	public LimitedList(int limit) {
		this.limit = limit;
	}

	@Override
	public boolean add(E e) {
		super.add(0, e);
		if (size() > limit) {
			// After the insert at index 0, the oldest item is at index limit.
			remove(limit);
		}
		return true;
	}
}
