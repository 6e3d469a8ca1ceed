package advertising;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy for the advertising id service. The transaction code selects the remote
 * method.
 */
public final class AdvertisingIdProxy extends BinderProxyBase implements AdvertisingIdService {

    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel obtain = obtainRequestParcel();
        // The reply is owned here and recycled after its string is read.
        Parcel transactAndRead = transactAndRead(1, obtain);
        String readString = transactAndRead.readString();
        transactAndRead.recycle();
        return readString;
    }

    @Override
    public final boolean isAdTrackingLimited(boolean flag) throws RemoteException {
        Parcel obtain = obtainRequestParcel();
        // The request always carries true, whatever is passed in.
        ParcelHelper.writeBoolean(obtain, true);
        Parcel transactAndRead = transactAndRead(2, obtain);
        // The reply is recycled after reading, as transactAndRead requires.
        boolean b = ParcelHelper.readBoolean(transactAndRead);
        transactAndRead.recycle();
        return b;
    }
}
