/*
 * Parcelable.Creator that hands the parcel to the Credentials parcel constructor, which must read
 * the fields in the order they were written; newArray returns an array of nulls.
 */
package com.ixvoza.setupwizard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds {@link Credentials} from a parcel written by the sending app.
 */
class CredentialsCreator implements Parcelable.Creator<Credentials> {

    @Override
    public Credentials createFromParcel(Parcel parcel) {
        return new Credentials(parcel);
    }

    @Override
    public Credentials[] newArray(int size) {
        return new Credentials[size];
    }
}
