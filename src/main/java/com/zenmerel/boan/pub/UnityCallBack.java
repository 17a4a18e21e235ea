/*
 * Declares one callback method that hands a result code string back to the caller.
 */
package com.zenmerel.boan.pub;

public interface UnityCallBack {

	void onResult(String code);
}
