/*
 * Binder interface for a one-method licensing callback that carries a response code, signed data
 * and its signature. A receiver extends the stub, whose onTransact unpacks transaction 1 and calls
 * onLicenseResult. asInterface returns the local object when the binder lives in this process, and
 * otherwise wraps it in the proxy, which packs the same three values and sends them one-way. All
 * sides use the same descriptor string, which must match the peer's for enforceInterface to accept
 * a call.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicenseResultListener extends IInterface {

    void onLicenseResult(int responseCode, String signedData, String signature) throws RemoteException;

    //
    // LicenseCallback support classes
    //

    abstract static class LicenseCallbackStub extends Binder implements LicenseResultListener {

        public static LicenseResultListener getDefaultImpl() {
            return LicenseCallbackProxy.defaultImpl;
        }

        public LicenseCallbackStub() {
            this.attachInterface(this, "com.android.vending.licensing.ILicenseResultListener");
        }

        public static LicenseResultListener asInterface(IBinder binder) {

            if (binder == null)
                return null;
            // A binder in this process answers with its own object, so calls skip parceling.
            IInterface iin = binder.queryLocalInterface("com.android.vending.licensing.ILicenseResultListener");
            if (iin != null && iin instanceof LicenseResultListener)
                return (LicenseResultListener) iin;
            return new LicenseCallbackProxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel0, Parcel parcel1, int a) throws RemoteException {

            switch (code) {
            // Answers the standard descriptor query with this interface's name.
            case INTERFACE_TRANSACTION: {
                parcel1.writeString("com.android.vending.licensing.ILicenseResultListener");
                return true;
            }
            case 1: {
                // Reads must follow the proxy's write order: token, int, then the two strings.
                parcel0.enforceInterface("com.android.vending.licensing.ILicenseResultListener");
                int code0 = parcel0.readInt();
                String str2;
                String str1 = parcel0.readString();
                str2 = parcel0.readString();
                this.onLicenseResult(code0, str1, str2);
                return true;
                }
            }
            return super.onTransact(code, parcel0, parcel1, a);
        }

        static class LicenseCallbackProxy implements LicenseResultListener {

            private IBinder remote;

            LicenseCallbackProxy(IBinder mRemote) {
                remote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLicenseResult(int code, String signedData, String signature) throws RemoteException {

                Parcel parcel0 = Parcel.obtain();

                try {
                    parcel0.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
                    parcel0.writeInt(code);
                    parcel0.writeString(signedData);
                    parcel0.writeString(signature);
                    // One-way with a null reply, so the caller does not wait for the receiver.
                    // When transact returns false and a default implementation is set, that
                    // implementation handles the call locally.
                    if (!remote.transact(1, parcel0, null, IBinder.FLAG_ONEWAY)) {
                        if (LicenseCallbackStub.getDefaultImpl() != null) {
                            LicenseCallbackStub.getDefaultImpl().onLicenseResult(code, signedData, signature);
                            return;
                        }
                    }
                } finally {
                    // Recycled in finally, so the parcel is returned even if transact throws.
                    parcel0.recycle();
                }
            }


            static public LicenseResultListener defaultImpl;
        }
    }
}
