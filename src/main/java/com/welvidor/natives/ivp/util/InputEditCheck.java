/*
 * Watches an EditText, shows the clear button only while there is text, and, when a maximum is
 * set, deletes characters before the cursor until the weighted length fits. It then shows
 * "characters/limit" in an optional label. calculateStringLength records in hasUnicode whether any
 * non-ASCII character was seen, and resetLeftCount reads that flag, so the label is only accurate
 * after a length calculation.
 */
package com.welvidor.natives.ivp.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputEditCheck implements TextWatcher {
	private EditText editText = null;
	private Button btnClear = null;
	private TextView txtLeftCount = null;

	/**
	 * A value of 0 turns off both trimming and the counter label.
	 */
	private int max_length = 0;
	private boolean hasUnicode = false;
	/**
	 * When true, every character counts as 1 and the Unicode weighting is skipped.
	 */
	private boolean forbidenCheck = false;

	public InputEditCheck(EditText ed, Button btnClearText) {
		editText = ed;
		btnClear = btnClearText;
		txtLeftCount = null;
		max_length = 0;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		if (editText.length() == 0) {
			if (btnClear != null) {
				btnClear.setVisibility(View.GONE);
			}
		} else {
			if (btnClear != null) {
				btnClear.setVisibility(View.VISIBLE);
			}
		}
		if (max_length > 0) {
			int selEndIndex = editText.getSelectionEnd();
			// 防止监听多次
			editText.removeTextChangedListener(this);
			// 截取新字符串
			while (calculateStringLength(editable.toString()) > max_length
					&& selEndIndex > 0) {
				editable.delete(selEndIndex - 1, selEndIndex);
				selEndIndex--;
			}
			editText.setSelection(selEndIndex);
			editText.addTextChangedListener(this);

			resetLeftCount();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	// ASCII 字符计 1，其余字符计 2；一旦出现非 ASCII 字符，所有字符均按 2 计
	private int calculateStringLength(CharSequence cs) {
		// Example: "ab中" counts a=1 and b=2, then 中 doubles the sum to 4 and adds 2, giving 6.
		// Characters 0 and 127 also fall in the weight-2 branch.
		int sum = 0;
		hasUnicode = false;
		if (!forbidenCheck) {
			for (int i = 0; i < cs.length(); i++) {
				char c = cs.charAt(i);
				if ((c > 0) && (c < 127)) {
					if (hasUnicode) {
						sum = sum + 2;
					} else {
						sum = sum + 1;
					}
				} else {
					if (!hasUnicode) {
						sum = sum * 2;
						hasUnicode = true;
					}
					sum = sum + 2;
				}
			}
		} else {
			sum = cs.length();
		}
		return sum;
	}

	private void resetLeftCount() {
		if (txtLeftCount != null) {
			// Once text contains non-ASCII, every character weighs 2, so only max_length/2
			// characters fit. The numerator is the raw character count, e.g. "3/10" for max 20.
			if (hasUnicode && !forbidenCheck) {
				txtLeftCount.setText(editText.getText().toString().length()
						+ "/" + max_length / 2);
			} else {
				txtLeftCount.setText(editText.getText().toString().length()
						+ "/" + max_length);
			}
		}
	}

	public void setMaxLength(int max) {
		max_length = max;
	}

	/**
	 * Nothing here clears forbidenCheck again, so the plain counting lasts for the life of the
	 * watcher.
	 */
	public void setMaxLengthAndForbidenCheckUnicode(int max) {
		max_length = max;
		forbidenCheck = true;
	}

	public void setLeftCountTextView(TextView count) {
		txtLeftCount = count;
		resetLeftCount();
	}
}
