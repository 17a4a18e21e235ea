/*
 * Lets the top fragment consume the back key; XDWayLoginActivity asks it first.
 */
package com.bradanix.xdsdk.fragment;

/**
 * 由Fragment处理返回键，返回true表示已处理
 */
public interface FragmentBackHandler {
    boolean onBackPressed();
}
