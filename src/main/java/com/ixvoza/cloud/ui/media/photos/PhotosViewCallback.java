/*
 * Lets a photos screen show or hide its loading indicator and reload its content.
 */
package com.ixvoza.cloud.ui.media.photos;

public interface PhotosViewCallback {

    void setLoadingVisible(boolean value);
    void refresh();
}
