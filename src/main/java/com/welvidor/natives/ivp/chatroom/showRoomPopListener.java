/*
 * Callbacks an implementer supplies to show the login popup, the balance dialog and the gift
 * popup.
 */
package com.welvidor.natives.ivp.chatroom;

public interface showRoomPopListener {
	public void showLoginPopWin();
	public void showBalanceDialog();
	public void showGiftPopWin();
}
