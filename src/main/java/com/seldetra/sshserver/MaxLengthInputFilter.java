package com.seldetra.sshserver;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a field to at most max characters; 0 means no limit.
 */
final class MaxLengthInputFilter extends InputFilter.LengthFilter {

	private final int max;

	MaxLengthInputFilter(int max) {
		super(max);
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		return max == 0 ? null : super.filter(source, start, end, dest, dstart, dend);
	}
}
