/*
 * Caps an EditText's length by trimming characters just before the cursor, and can show how many
 * characters remain in a TextView. The constructor does not register the watcher, so the caller
 * must add it to the EditText. Until setMaxLength sets a positive limit, edits are left alone.
 */
package com.welvidor.natives.ivp.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class ShareEditCheck implements TextWatcher {
	private EditText editText = null;
	private TextView txtLeftCount = null;
	private int max_length = 0;

	public ShareEditCheck(EditText editText) {
		this.editText = editText;
		this.txtLeftCount = null;
		this.max_length = 0;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (max_length > 0) {
			int selEndIndex = editText.getSelectionEnd();
			// The watcher detaches itself during the deletions so they do not re-enter
			// afterTextChanged. Example: with a limit of 10 and 13 characters with the cursor at
			// 13, three characters are removed and the cursor ends at 10.
			editText.removeTextChangedListener(this);
			while (s.toString().length() > max_length && selEndIndex > 0) {
				s.delete(selEndIndex - 1, selEndIndex);
				selEndIndex--;
			}
			editText.setSelection(selEndIndex);
			editText.addTextChangedListener(this);
			resetLeftCount();
		}
	}

	// 重新设置剩余字符数目
	private void resetLeftCount() {
		if (txtLeftCount != null) {
			int left_count = max_length - editText.getText().toString().length();
			txtLeftCount.setText(left_count + "");
		}
	}

	// 设置最大文本输入长度
	public void setMaxLength(int max_length) {
		this.max_length = max_length;
	}

	// 设置每次事件发生后需要更新的剩余输入字符的TextView
	public void setLeftCountTextView(TextView txtLeftCount) {
		this.txtLeftCount = txtLeftCount;
		resetLeftCount();
	}
}
