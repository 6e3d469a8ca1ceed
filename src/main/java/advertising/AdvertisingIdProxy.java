/*
 * Client proxy for a remote advertising-ID service: each method writes its arguments after the
 * interface token, sends transaction code 1 or 2 through the base class, reads one value from the
 * reply and recycles it.
 */
package advertising;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BinderProxyBase implements AdvertisingIdService {

    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel data = obtainRequestParcel();
        // transactAndRead has already recycled data, so only reply is left for this method to
        // recycle.
        Parcel reply = transactAndRead(1, data);
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final boolean isAdTrackingLimited(boolean flag) throws RemoteException {
        Parcel data = obtainRequestParcel();
        // The request always carries true, whatever is passed in.
        ParcelHelper.writeBoolean(data, true);
        Parcel reply = transactAndRead(2, data);
        boolean limited = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return limited;
    }
}
