/*
 * Keeps a live n/limit counter for an EditText and enables or disables a button while text
 * changes. Two limits apply: Max_Chinese when any character lies outside 1..126, and Max_English
 * when all characters lie inside that range. After each change, the chosen limit is installed as a
 * LengthFilter.
 */
package com.welvidor.natives.ivp.util;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CountTextWatcher implements TextWatcher {
	TextView show;
	Button btn;
	EditText edt;
	private int currentLen;
	private int Max_English;
	private int MAX_LENGH;
	boolean isWritingEnglish = false;

	public CountTextWatcher(Button btn, EditText edt, TextView show,
			int Max_Chinese, int Max_English) {
		this.btn = btn;
		this.edt = edt;
		this.show = show;
		this.MAX_LENGH = Max_Chinese;
		this.Max_English = Max_English;
		this.currentLen = Max_Chinese;
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Below Max_Chinese characters the counter keeps the last chosen limit, which is
		// Max_Chinese at first, so the switch to Max_English happens only when the text reaches
		// exactly Max_Chinese characters.
		if (s.toString().length() == MAX_LENGH) {
			isWritingEnglish = isEnglish(s.toString());
			if (isWritingEnglish) {
				currentLen = Max_English;
			} else {
				currentLen = MAX_LENGH;
			}
			btn.setEnabled(true);
			show.setText(s.toString().length() + "/" + currentLen);
		} else if (s.toString().length() > MAX_LENGH) {
			isWritingEnglish = isEnglish(s.toString());
			if (!isWritingEnglish) {
				currentLen = MAX_LENGH;
				// Always negative in this branch, e.g. MAX_LENGH 10 and 12 characters show -2/10
				// with -2 in red, and the button is disabled.
				int left = MAX_LENGH - s.toString().length();
				SpannableStringBuilder sb = new SpannableStringBuilder();
				if (left < 0) {
					btn.setEnabled(false);
					String lenftStr = left + "";
					sb.append(lenftStr).append("/").append(MAX_LENGH + "");
					sb.setSpan(new ForegroundColorSpan(Color.RED), 0,
							lenftStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					show.setText(sb);
				} else {
					btn.setEnabled(true);
					show.setText(s.toString().length() + "/" + currentLen);
				}
			} else {
				currentLen = Max_English;
				btn.setEnabled(true);
				show.setText(s.toString().length() + "/" + currentLen);
			}
		} else {
			btn.setEnabled(true);
			show.setText(s.toString().length() + "/" + currentLen);
		}
		// Replaces any filters set earlier on edt.
		InputFilter[] filter = { new InputFilter.LengthFilter(currentLen) };
		edt.setFilters(filter);
	}

	public void afterTextChanged(Editable s) {
	}

	/**
	 * Empty text counts as English; char 0 and chars from 127 up do not, e.g. "abc" is true and
	 * "ab中" is false.
	 */
	boolean isEnglish(CharSequence c) {
		int tmp;
		for (int i = 0; i < c.length(); i++) {
			tmp = c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}
}
