/*
 * Binds a caller to ToursService through its LocalBinder and passes connect and disconnect events
 * to one listener, keeping the bound service for getService. doBindService sets the listener and
 * binds only when not already bound. doUnbindService unbinds, clears the service and notifies the
 * listener itself, since Android does not call onServiceDisconnected for an unbind.
 */
package uk.co.lanbetro.gpstour.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to the ToursService and tells it when the service comes and goes.
 */
public class ToursServiceBinderHelper {

    public interface ServiceConnectionListener {
        void serviceConnected(ToursServiceInterface service);
        void serviceDisconnected();
    }

    private ToursService mService;
    private ServiceConnectionListener mListener;
    private boolean mIsBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = ((ToursService.LocalBinder) binder).getService();
            if (mListener != null) {
                mListener.serviceConnected(mService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            if (mListener != null) {
                mListener.serviceDisconnected();
            }
        }
    };

    public void doBindService(Context context, ServiceConnectionListener listener) {
        mListener = listener;
        if (!mIsBound) {
            // mIsBound records bindService's result, so a failed bind leaves it false and a later
            // call tries again; the listener is replaced on every call either way.
            mIsBound = context.bindService(new Intent(context, ToursService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void doUnbindService(Context context) {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
            mService = null;
            if (mListener != null) {
                mListener.serviceDisconnected();
            }
        }
    }

    public ToursService getService() {
        return mService;
    }
}
