// Stand-in for the device's hand-over of a raw file descriptor: Robolectric's ParcelFileDescriptor
// keeps the file open itself and can't detach it on a JVM, so detachFd gives its descriptor
// number and leaves the file open for the caller.
package com.bosch.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @RealObject
    private ParcelFileDescriptor parcelFileDescriptor;

    @Implementation
    protected int detachFd() {
        return parcelFileDescriptor.getFd();
    }
}
