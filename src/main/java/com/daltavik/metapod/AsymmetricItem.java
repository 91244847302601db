/*
 * Parcelable item that reports a column span and a row span.
 */
package com.daltavik.metapod;

import android.os.Parcelable;

public interface AsymmetricItem extends Parcelable {
    int getColumnSpan();

    int getRowSpan();
}
