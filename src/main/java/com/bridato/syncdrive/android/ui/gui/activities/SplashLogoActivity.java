package com.bridato.syncdrive.android.ui.gui.activities;

import com.ixvoza.cloud.ui.BaseActivity2;

/**
 * Declares no members of its own, so all behaviour is inherited from BaseActivity2.
 */
public class SplashLogoActivity extends BaseActivity2 {
}
