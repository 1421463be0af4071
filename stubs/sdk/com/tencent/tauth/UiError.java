package com.tencent.tauth;

/**
 * Stand-in for the QQ (Tencent Open) SDK class of the same name: the error a login UI reports.
 * The stand-in login does not fail, so nothing makes one.
 */
public class UiError {
}
