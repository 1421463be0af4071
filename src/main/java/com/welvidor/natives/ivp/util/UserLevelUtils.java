/*
 * Maps a level number to the drawable ID of its icon. There are five icon tables: host, gray host,
 * rich, gray rich and VIP. Each public getter turns its level into an array index and passes it to
 * pick. The host and VIP getters subtract one because their tables start at level 1; the rich
 * getters use the level as it is, because their table starts at level 0. pick clamps the index to
 * the table's bounds, so a level outside the range gets the first or last icon and no getter
 * throws for a level that is too high or too low. Nothing in the class writes to the tables after
 * class initialisation.
 */
package com.welvidor.natives.ivp.util;

import air.ivp.R;

/**
 * 等级 → 等级图标。主播等级 1..38，富豪等级 0..32，VIP 1..7；超出范围的等级取最近的一端。
 */
public class UserLevelUtils {

	/**
	 * Index i holds the icon for host level i + 1, so the 38 entries cover indexes 0 to 37.
	 */
	private static final int[] HOST_LEVELS = {
			R.drawable.a_hostlevel_01, R.drawable.a_hostlevel_02, R.drawable.a_hostlevel_03, R.drawable.a_hostlevel_04,
			R.drawable.a_hostlevel_05, R.drawable.a_hostlevel_06, R.drawable.a_hostlevel_07, R.drawable.a_hostlevel_08,
			R.drawable.a_hostlevel_09, R.drawable.a_hostlevel_10, R.drawable.a_hostlevel_11, R.drawable.a_hostlevel_12,
			R.drawable.a_hostlevel_13, R.drawable.a_hostlevel_14, R.drawable.a_hostlevel_15, R.drawable.a_hostlevel_16,
			R.drawable.a_hostlevel_17, R.drawable.a_hostlevel_18, R.drawable.a_hostlevel_19, R.drawable.a_hostlevel_20,
			R.drawable.a_hostlevel_21, R.drawable.a_hostlevel_22, R.drawable.a_hostlevel_23, R.drawable.a_hostlevel_24,
			R.drawable.a_hostlevel_25, R.drawable.a_hostlevel_26, R.drawable.a_hostlevel_27, R.drawable.a_hostlevel_28,
			R.drawable.a_hostlevel_29, R.drawable.a_hostlevel_30, R.drawable.a_hostlevel_31, R.drawable.a_hostlevel_32,
			R.drawable.a_hostlevel_33, R.drawable.a_hostlevel_34, R.drawable.a_hostlevel_35, R.drawable.a_hostlevel_36,
			R.drawable.a_hostlevel_37, R.drawable.a_hostlevel_38
	};

	/**
	 * Indexed exactly like HOST_LEVELS by its own getter, so a given host level picks the same
	 * position in both host tables.
	 */
	private static final int[] HOST_GRAY_LEVELS = {
			R.drawable.a_gray_hostlevel_01, R.drawable.a_gray_hostlevel_02, R.drawable.a_gray_hostlevel_03, R.drawable.a_gray_hostlevel_04,
			R.drawable.a_gray_hostlevel_05, R.drawable.a_gray_hostlevel_06, R.drawable.a_gray_hostlevel_07, R.drawable.a_gray_hostlevel_08,
			R.drawable.a_gray_hostlevel_09, R.drawable.a_gray_hostlevel_10, R.drawable.a_gray_hostlevel_11, R.drawable.a_gray_hostlevel_12,
			R.drawable.a_gray_hostlevel_13, R.drawable.a_gray_hostlevel_14, R.drawable.a_gray_hostlevel_15, R.drawable.a_gray_hostlevel_16,
			R.drawable.a_gray_hostlevel_17, R.drawable.a_gray_hostlevel_18, R.drawable.a_gray_hostlevel_19, R.drawable.a_gray_hostlevel_20,
			R.drawable.a_gray_hostlevel_21, R.drawable.a_gray_hostlevel_22, R.drawable.a_gray_hostlevel_23, R.drawable.a_gray_hostlevel_24,
			R.drawable.a_gray_hostlevel_25, R.drawable.a_gray_hostlevel_26, R.drawable.a_gray_hostlevel_27, R.drawable.a_gray_hostlevel_28,
			R.drawable.a_gray_hostlevel_29, R.drawable.a_gray_hostlevel_30, R.drawable.a_gray_hostlevel_31, R.drawable.a_gray_hostlevel_32,
			R.drawable.a_gray_hostlevel_33, R.drawable.a_gray_hostlevel_34, R.drawable.a_gray_hostlevel_35, R.drawable.a_gray_hostlevel_36,
			R.drawable.a_gray_hostlevel_37, R.drawable.a_gray_hostlevel_38
	};

	/**
	 * The table starts at level 00, so the index equals the rich level and the 33 entries cover
	 * levels 0 to 32.
	 */
	private static final int[] RICH_LEVELS = {
			R.drawable.a_richlevel_00, R.drawable.a_richlevel_01, R.drawable.a_richlevel_02, R.drawable.a_richlevel_03,
			R.drawable.a_richlevel_04, R.drawable.a_richlevel_05, R.drawable.a_richlevel_06, R.drawable.a_richlevel_07,
			R.drawable.a_richlevel_08, R.drawable.a_richlevel_09, R.drawable.a_richlevel_10, R.drawable.a_richlevel_11,
			R.drawable.a_richlevel_12, R.drawable.a_richlevel_13, R.drawable.a_richlevel_14, R.drawable.a_richlevel_15,
			R.drawable.a_richlevel_16, R.drawable.a_richlevel_17, R.drawable.a_richlevel_18, R.drawable.a_richlevel_19,
			R.drawable.a_richlevel_20, R.drawable.a_richlevel_21, R.drawable.a_richlevel_22, R.drawable.a_richlevel_23,
			R.drawable.a_richlevel_24, R.drawable.a_richlevel_25, R.drawable.a_richlevel_26, R.drawable.a_richlevel_27,
			R.drawable.a_richlevel_28, R.drawable.a_richlevel_29, R.drawable.a_richlevel_30, R.drawable.a_richlevel_31,
			R.drawable.a_richlevel_32
	};

	private static final int[] RICH_GRAY_LEVELS = {
			R.drawable.a_gray_richlevel_00, R.drawable.a_gray_richlevel_01, R.drawable.a_gray_richlevel_02, R.drawable.a_gray_richlevel_03,
			R.drawable.a_gray_richlevel_04, R.drawable.a_gray_richlevel_05, R.drawable.a_gray_richlevel_06, R.drawable.a_gray_richlevel_07,
			R.drawable.a_gray_richlevel_08, R.drawable.a_gray_richlevel_09, R.drawable.a_gray_richlevel_10, R.drawable.a_gray_richlevel_11,
			R.drawable.a_gray_richlevel_12, R.drawable.a_gray_richlevel_13, R.drawable.a_gray_richlevel_14, R.drawable.a_gray_richlevel_15,
			R.drawable.a_gray_richlevel_16, R.drawable.a_gray_richlevel_17, R.drawable.a_gray_richlevel_18, R.drawable.a_gray_richlevel_19,
			R.drawable.a_gray_richlevel_20, R.drawable.a_gray_richlevel_21, R.drawable.a_gray_richlevel_22, R.drawable.a_gray_richlevel_23,
			R.drawable.a_gray_richlevel_24, R.drawable.a_gray_richlevel_25, R.drawable.a_gray_richlevel_26, R.drawable.a_gray_richlevel_27,
			R.drawable.a_gray_richlevel_28, R.drawable.a_gray_richlevel_29, R.drawable.a_gray_richlevel_30, R.drawable.a_gray_richlevel_31,
			R.drawable.a_gray_richlevel_32
	};

	/**
	 * Index i holds VIP level i + 1, so there are 7 entries for levels 1 to 7.
	 */
	private static final int[] VIP_LEVELS = {
			R.drawable.a_vip1, R.drawable.a_vip2, R.drawable.a_vip3, R.drawable.a_vip4,
			R.drawable.a_vip5, R.drawable.a_vip6, R.drawable.a_vip7
	};

	public static int getHostLevelDrawableID(int level) {
		// Example: level 1 gives index 0, the first icon; level 0 gives index -1, which pick
		// raises to 0; level 40 gives index 39, which pick lowers to 37, the last icon.
		return pick(HOST_LEVELS, level - 1);
	}

	public static int getHostGrayLevelDrawableID(int level) {
		return pick(HOST_GRAY_LEVELS, level - 1);
	}

	public static int getRichLevelDrawableID(int richLevel) {
		// There is no shift here. Rich level 0 gives index 0, and level 33 gives index 32, the
		// highest entry, so a level above 32 shows the top icon.
		return pick(RICH_LEVELS, richLevel);
	}

	public static int getRichGrayLevelDrawableID(int richLevel) {
		return pick(RICH_GRAY_LEVELS, richLevel);
	}

	public static int getVipLevelDrawableID(int vip) {
		// A VIP value of 0 gives index -1, which is clamped to 0, so the call still returns the
		// level-1 VIP icon. The caller must decide for itself whether any VIP icon should be
		// shown.
		return pick(VIP_LEVELS, vip - 1);
	}

	private static int pick(int[] ids, int index) {
		// Math.min caps the index at the last slot, then Math.max floors it at 0. For example,
		// index -5 gives min(-5, 37) = -5, then max(0, -5) = 0.
		return ids[Math.max(0, Math.min(index, ids.length - 1))];
	}
}
