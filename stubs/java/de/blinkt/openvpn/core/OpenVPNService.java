// Stand-in for the OpenVPN engine library: the bound VPN service; the engine itself runs in VPNLaunchHelper.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    /** The management part of the service. */
    public interface Management {
        /** Stops the VPN. */
        void stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private final Management management = new Management() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            VPNLaunchHelper.stop(OpenVPNService.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the binder for any intent; the library returns it only for its start-service
        // action.
        return binder;
    }

    public Management getManagement() {
        return management;
    }
}
