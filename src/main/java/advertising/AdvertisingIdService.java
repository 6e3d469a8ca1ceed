/*
 * Binder interface for reading an advertising ID and its tracking-limited flag.
 */
package advertising;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;
    boolean isAdTrackingLimited(boolean flag) throws RemoteException;
}
