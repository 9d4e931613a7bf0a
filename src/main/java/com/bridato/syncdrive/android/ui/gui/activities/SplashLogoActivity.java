package com.bridato.syncdrive.android.ui.gui.activities;

import com.ixvoza.cloud.ui.EntryActivity;

/**
 * Declares no members of its own, so all behaviour is inherited from EntryActivity.
 */
public class SplashLogoActivity extends EntryActivity {
}
