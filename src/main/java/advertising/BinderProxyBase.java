/*
 * Shared plumbing for binder client proxies: it keeps the remote binder, starts each request
 * parcel with the interface token, and runs a synchronous transaction, passing the reply to the
 * caller once any remote exception has been rethrown.
 */
package advertising;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BinderProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        // The passed descriptor is ignored; the interface token is always this one.
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * Always recycles data. The returned reply belongs to the caller, and on a RuntimeException,
     * including one raised by readException, the reply is recycled before rethrowing.
     */
    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel result = Parcel.obtain();
        try {
            this.binder.transact(code, data, result, 0);
            result.readException();
            return result;
        } catch (RuntimeException e) {
            result.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
