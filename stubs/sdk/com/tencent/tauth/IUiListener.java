package com.tencent.tauth;

import org.json.JSONObject;

/**
 * Stand-in for the QQ (Tencent Open) SDK interface of the same name: the result of a login.
 */
public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
