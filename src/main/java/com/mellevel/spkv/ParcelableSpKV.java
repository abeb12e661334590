/*
 * Carries an SpKV instance to another process as its mmap ID, two ashmem file descriptors and an
 * optional crypt key. writeToParcel writes them in the order ID, data fd, meta fd, key, and
 * CREATOR reads back in that same order before rebuilding the store through toSpKV.
 */
package com.mellevel.spkv;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.IOException;

public final class ParcelableSpKV implements Parcelable {
    private String mmapID;
    private int ashmemFD = -1;
    private int ashmemMetaFD = -1;
    private String cryptKey = null;

    public SpKV toSpKV() {
        // Both descriptors must be valid (non-negative); otherwise no store is built and null is
        // returned.
        if (ashmemFD >= 0 && ashmemMetaFD >= 0) {
            return SpKV.spkvWithAshmemFD(mmapID, ashmemFD, ashmemMetaFD, cryptKey);
        }
        return null;
    }

    @Override
    public int describeContents() {
        // Tells the Parcel system that this object holds file descriptors.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(mmapID);

            // fromFd duplicates each descriptor, and the return-value flag closes those duplicates
            // after writing, leaving the fields' descriptors open.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(ashmemFD);
            ParcelFileDescriptor pfdMeta = ParcelFileDescriptor.fromFd(ashmemMetaFD);
            pfd.writeToParcel(dest, flags | PARCELABLE_WRITE_RETURN_VALUE);
            pfdMeta.writeToParcel(dest, flags | PARCELABLE_WRITE_RETURN_VALUE);

            if (cryptKey != null) {
                dest.writeString(cryptKey);
            } else {
                dest.writeString(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ParcelableSpKV(SpKV src) {
        mmapID = src.mmapID();
        ashmemFD = src.ashmemFD();
        ashmemMetaFD = src.ashmemMetaFD();
        cryptKey = src.cryptKey();
    }

    private ParcelableSpKV(String mmapID, int ashmemFD, int ashmemMetaFD, String cryptKey) {
        this.mmapID = mmapID;
        this.ashmemFD = ashmemFD;
        this.ashmemMetaFD = ashmemMetaFD;
        this.cryptKey = cryptKey;
    }


    public static final Parcelable.Creator<ParcelableSpKV>  CREATOR = new Parcelable.Creator<ParcelableSpKV>() {
        @Override
        public ParcelableSpKV createFromParcel(Parcel source) {
            String mmapID = source.readString();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.CREATOR.createFromParcel(source);
            ParcelFileDescriptor pfdMeta = ParcelFileDescriptor.CREATOR.createFromParcel(source);
            String cryptKey = source.readString();
            // detachFd hands the received raw descriptors to the new object; if either descriptor
            // is missing, null is returned instead.
            return (pfd == null || pfdMeta == null) ? null : new ParcelableSpKV(mmapID, pfd.detachFd(), pfdMeta.detachFd(), cryptKey);
        }

        @Override
        public ParcelableSpKV[] newArray(int size) {
            return new ParcelableSpKV[size];
        }
    };
}
