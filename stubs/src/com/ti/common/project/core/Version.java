/* Stand-in for the host IDE framework's product version type (com.ti.common.project.core.Version):
 * dotted numeric versions with an optional trailing qualifier, ordered number by number. */
package com.ti.common.project.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable version such as {@code 3.30.1.25} or {@code 1.2.eng}: dotted numbers, optionally
 * followed by a qualifier. Missing trailing numbers count as zero, so {@code 3.30} equals
 * {@code 3.30.0}.
 */
public final class Version implements Comparable<Version> {

	/** The version that stands for "none"; {@link #parse(String)} returns this very instance for all-zero input. */
	public static final Version ZERO = new Version(new int[] { 0 }, ""); //$NON-NLS-1$

	private final int[] numbers;
	private final String qualifier;

	private Version(int[] numbers, String qualifier) {
		this.numbers = numbers;
		this.qualifier = qualifier;
	}

	/**
	 * Parses dotted numbers with an optional qualifier: the first group that is not a plain number
	 * starts the qualifier, which runs to the end. Null, blank or unparsable text, and all-zero
	 * numbers, give {@link #ZERO}.
	 */
	public static Version parse(String text) {
		if (text == null)
			return ZERO;
		String[] groups = text.trim().split("\\.", -1); //$NON-NLS-1$
		List<Integer> numbers = new ArrayList<Integer>();
		int i = 0;
		for (; i < groups.length; i++) {
			if (groups[i].isEmpty() || !groups[i].chars().allMatch(Character::isDigit))
				break;
			try {
				numbers.add(Integer.valueOf(groups[i]));
			} catch (NumberFormatException x) {
				break;
			}
		}
		if (numbers.isEmpty())
			return ZERO;
		String qualifier = String.join(".", Arrays.asList(groups).subList(i, groups.length)); //$NON-NLS-1$
		int[] values = new int[numbers.size()];
		boolean allZero = true;
		for (int n = 0; n < values.length; n++) {
			values[n] = numbers.get(n);
			allZero &= values[n] == 0;
		}
		if (allZero)
			return ZERO;
		return new Version(values, qualifier);
	}

	/** Returns the version for display: as {@link #toString()}, with zero groups beyond the second dropped. */
	public String toDisplayString() {
		int count = numbers.length;
		while (count > 2 && numbers[count - 1] == 0)
			count--;
		return format(count);
	}

	/** Returns true if this version is ordered before the given one (false for null). */
	public boolean isOlderThan(Version other) {
		return other != null && compareTo(other) < 0;
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(numbers.length, other.numbers.length);
		for (int i = 0; i < length; i++) {
			int a = i < numbers.length ? numbers[i] : 0;
			int b = i < other.numbers.length ? other.numbers[i] : 0;
			if (a != b)
				return Integer.compare(a, b);
		}
		return qualifier.compareTo(other.qualifier);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		int count = numbers.length;
		while (count > 0 && numbers[count - 1] == 0)
			count--;
		return 31 * Arrays.hashCode(Arrays.copyOf(numbers, count)) + qualifier.hashCode();
	}

	/** Returns the full form, e.g. {@code 3.30.1.25} or {@code 1.2.0.eng}; {@link #parse(String)} reads it back. */
	@Override
	public String toString() {
		return format(numbers.length);
	}

	private String format(int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				b.append('.');
			b.append(numbers[i]);
		}
		if (!qualifier.isEmpty())
			b.append('.').append(qualifier);
		return b.toString();
	}
}
